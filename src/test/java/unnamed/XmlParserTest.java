/*
 * Runs byte arrays through the static XmlParser.parse and records each start, text and end event
 * as "<name", the text or "name>", so each test compares the whole event sequence as one list.
 * After every parse the static getStatus() is read: null means the document parsed, and non-null
 * means an error. Because the parser's state is static, a stop() called from a handler ends one
 * parse, and the next parse is checked to run in full. The last test instead uses CommonXmlHandler
 * and reads what it collected through static getters on PlaylistInfo, PlaylistItem and
 * CommonXmlHandler.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * XmlParser: events in order, stop() from inside a handler, and the error status.
 */
class XmlParserTest {

    /** Records every event; calls XmlParser.stop() at the end tag named stopAt. */
    private static final class Recorder implements XmlHandler {
        final Vector events = new Vector();
        private final String stopAt;

        Recorder(String stopAt) {
            this.stopAt = stopAt;
        }

        public void startElement(String name) {
            events.addElement("<" + name);
        }

        public void characters(String text) {
            events.addElement(text);
        }

        public void endElement(String name) {
            events.addElement(name + ">");
            // With stopAt null, equals is always false, so the parse runs to the end.
            if (name.equals(stopAt)) {
                XmlParser.stop();
            }
        }
    }

    private static Recorder parse(String stopAt, byte[] doc) {
        Recorder r = new Recorder(stopAt);
        XmlParser.parse(new ByteArrayInputStream(doc), r);
        return r;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void stopEndsTheParseWithoutError() {
        // Everything after </A> is never read, not even the broken tail.
        Recorder r = parse("A", utf8("<Root><A>1</A><B>2</B><<<"));
        // A Vector equals a List holding the same elements in the same order. The "<<<" tail would
        // be malformed, but it is never reached, so the status stays null.
        assertEquals(Arrays.asList("<Root", "<A", "1", "A>"), r.events);
        assertNull(XmlParser.getStatus());

        // A later parse starts unstopped.
        r = parse(null, utf8("<Root><A>1</A><B/></Root>"));
        // The self-closing <B/> gives a start and an end event with no text between them.
        assertEquals(Arrays.asList("<Root", "<A", "1", "A>", "<B", "B>", "Root>"), r.events);
        assertNull(XmlParser.getStatus());
    }

    @Test
    void readsBomDeclarationAndTrailingPadding() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Exportable.UTF8_BOM);
        out.write(utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<License>\n   <HWID>歌 &amp; 1</HWID>\n</License>\n"));
        out.write(utf8("          "));
        Recorder r = parse(null, out.toByteArray());
        // The BOM, the declaration and the whitespace-only text between elements give no events,
        // &amp; is decoded to &, and the spaces after the root end tag cause no error.
        assertEquals(Arrays.asList("<License", "<HWID", "歌 & 1", "HWID>", "License>"), r.events);
        assertNull(XmlParser.getStatus());
    }

    @Test
    void malformedDocumentGivesStatus() {
        // A mismatched end tag, an unclosed root and an empty input each leave a non-null status.
        parse(null, utf8("<Root><A>1</Root>"));
        assertNotNull(XmlParser.getStatus());
        parse(null, utf8("<Root><A>1</A>"));
        assertNotNull(XmlParser.getStatus());
        parse(null, utf8(""));
        assertNotNull(XmlParser.getStatus());
    }

    @Test
    void playlistHandlerCollectsTitleAndItems() {
        XmlParser.parse(new ByteArrayInputStream(utf8("<Playlist><Title>T</Title>"
                + "<List><Name>Sub</Name><File>sub</File></List></Playlist>")), new CommonXmlHandler());
        assertNull(XmlParser.getStatus());
        assertEquals("T", PlaylistInfo.getTitle());
        // A list built from List entries is not in track mode; the Song list below is.
        assertFalse(PlaylistItem.isTrackMode());
        PlaylistItem[] items = CommonXmlHandler.getItems();
        assertEquals(1, items.length);
        // A List entry becomes a playlist item, with Name as its name and File as its file name.
        assertTrue(items[0].isPlaylist());
        assertEquals("Sub", items[0].getName());
        assertEquals("sub", items[0].getFileName());

        XmlParser.parse(new ByteArrayInputStream(utf8("<Playlist><Title>Songs</Title>"
                + "<Song><Name>A</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>215</Duration>"
                + "<Cover>c/1.jpg</Cover><Lyrics>l/1.txt</Lyrics></Song>"
                + "<Song><Name>B</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>60</Duration></Song>"
                + "</Playlist>")), new CommonXmlHandler());
        assertNull(XmlParser.getStatus());
        assertTrue(PlaylistItem.isTrackMode());
        items = CommonXmlHandler.getItems();
        assertEquals(2, items.length);
        // Song entries come back as Song objects, where Name is the title, File is the id and
        // Duration is parsed to an int.
        Song a = (Song) items[0];
        assertFalse(a.isPlaylist());
        assertEquals("A", a.getTitle());
        assertEquals("s/1.mp3", a.getId());
        assertEquals("1", a.getSongId());
        assertEquals(215, a.getDuration());
        assertEquals("c/1.jpg", a.getCoverFile());
        assertEquals("l/1.txt", a.getLyricsFile());
        // A Song without a Cover element has a null cover file.
        assertNull(((Song) items[1]).getCoverFile());
        assertArrayEquals(new String[]{"A", "B"}, new String[]{items[0].getName(), items[1].getName()});
    }
}
