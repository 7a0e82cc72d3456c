package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.ListScreen;
import com.tortenia.kkbox.ui.Screen;

/**
 * Job 1, browse. Behind the licence check (see Phone.behindTheCheck: the test gives the session
 * key by reflection and loads main.xml as initApp does), driven by keys from the main list: title
 * and rows, the six-row window scrolling and wrapping, the scroll bar, the marquee of a clipped
 * label, sub-lists opening and going back, the now-playing mark, and a malformed list's error.
 * What the screen shows is read from Screen.paint into an image (the placeholder icons have
 * distinct colours).
 */
class BrowseTest {

    static String list(String name) {
        return "<List><Name>" + name + "</Name><File>" + (name.equals("Broken") ? "bad" : "songs") + "</File></List>";
    }

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title>" + list("Songs") + list("A playlist name far too long to fit in its row")
            + list("Broken") + list("Four") + list("Five") + list("Six") + list("Seven") + "</Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>20</Duration></Song>"
            + "<Song><Name>Two</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>20</Duration></Song>"
            + "</Playlist>",
        "bad.xml", "<Playlist><Title>Bad</Title><List>",
    };

    static final int TRACK = 0x78a0ae, NOW_PLAYING_HI = 0xffc896, TRACK_ICON = 0x78dc96, ITEM_ICON = 0x78b4dc, HIGHLIGHT = 0x338cb6;

    @Test
    void listsBrowseScrollAndOpen() throws Exception {
        TogoMenu main = Phone.behindTheCheck(CARD);
        Phone.writeSong("s/1.mp3", 20);
        assertEquals("Main", title(main));
        assertEquals(7, ((String[]) Phone.field(ListScreen.class, main, "labels")).length);
        int barX = layout("scrollBarX") + 1;
        int barBottom = layout("listTop") + layout("scrollTrackHeight") - 2;
        assertEquals(TRACK, rgb(main, barX, barBottom), "scroll bar past six rows");
        // The selected row's icon starts round(bgWidth * 0.035) into its highlighted row.
        int iconLeft = layout("itemX") + ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.035);
        int middle = layout("listTop") + layout("itemHeight") / 2;
        assertEquals(HIGHLIGHT, rgb(main, iconLeft - 1, middle));
        assertNotEquals(HIGHLIGHT, rgb(main, iconLeft, middle), "selected icon");

        Phone.key(-2);
        assertTrue(main.isMarqueeRunning(), "marquee of the clipped label");
        // The marquee's text ends before the image's last column, which its shadow may take.
        Image marquee = TrackListView.getMarquee((TrackListView) Phone.field(Screen.class, main, "renderer"));
        assertEquals(0, Phone.count(Image.createImage(marquee, marquee.getWidth() - 1, 0, 1, marquee.getHeight(), 0), 0xffffff));
        Thread.sleep(1000);
        assertTrue(TrackListView.getMarqueeOffset((TrackListView) Phone.field(Screen.class, main, "renderer")) > 0);
        Phone.key(-1);
        Phone.key(-1);
        assertEquals("6 1 6", main.getIndex() + " " + main.getTop() + " " + main.getBottom(), "wrapped up, scrolled");
        Phone.key(-2);

        Phone.key(-5);
        TogoListScreen songs = (TogoListScreen) Phone.waitScreen(TogoListScreen.class);
        Phone.waitLoaded(songs);
        assertEquals("Songs", title(songs));
        assertNotEquals(TRACK, rgb(songs, barX, barBottom), "no scroll bar for two rows");
        Phone.key(-5);
        Phone.waitLoaded(Phone.waitScreen(PlayerController.class));
        Phone.key(-7);
        assertSame(songs, KKMIDlet.getScreen());
        assertEquals(NOW_PLAYING_HI, row(songs, 0), "the playing song is marked");
        assertEquals(TRACK_ICON, row(songs, 1));
        Phone.key(-7);
        assertSame(main, KKMIDlet.getScreen());
        assertEquals(NOW_PLAYING_HI, row(main, 0), "the list holding it is marked");
        assertEquals(ITEM_ICON, row(main, 1));

        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(Phone.popup().startsWith("解析 XML 失敗"), Phone.popup());
        Phone.waitLoaded(songs);
        assertFalse(songs.isRepeating(), "the broken list ends its loading");
        assertSame(songs, KKMIDlet.getScreen());
        Phone.key(-7);
        assertSame(main, KKMIDlet.getScreen(), "back from the broken list");
    }

    static Object title(Screen screen) throws Exception {
        return Phone.field(ToGoMenuScreen.class, Phone.field(Screen.class, screen, "renderer"), "title");
    }

    static int layout(String name) throws Exception {
        return ((Integer) Phone.field(TrackListView.class, null, name)).intValue();
    }

    /** The colour of a visible row's icon: the selected row draws it further right. */
    static int row(ListScreen screen, int index) throws Exception {
        int x = layout(index == screen.getIndex() ? "imageX" : "iconX") + 2;
        return rgb(screen, x, layout("listTop") + (index - screen.getTop()) * layout("itemHeight") + layout("itemHeight") / 2);
    }

    /** Paints the screen as the canvas does and reads one pixel. */
    static int rgb(Screen screen, int x, int y) {
        Image image = Image.createImage(KKMIDlet.getScreenWidth(), KKMIDlet.getScreenHeight());
        screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
