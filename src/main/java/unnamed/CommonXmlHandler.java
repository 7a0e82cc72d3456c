package unnamed;

import java.util.Vector;

/**
 * Handler for playlist files. It collects the list's title and its items; a Playlist start tag
 * drops what the previous list left. Text is kept per element and applied at its end tag.
 */
public final class CommonXmlHandler implements XmlHandler {

    private static final Vector items = new Vector();
    /** The List or Song being read, null between items. */
    private PlaylistItem item;
    private String text;

    public final void startElement(String name) {
        text = null;
        if (name.equals("Playlist")) {
            items.removeAllElements();
            PlaylistInfo.title = null;
            PlaylistItem.trackMode = false;
        } else if (name.equals("List")) {
            item = new PlaylistItem();
        } else if (name.equals("Song")) {
            item = new Song();
            PlaylistItem.trackMode = true;
        }
    }

    public final void characters(String value) {
        text = value;
    }

    /**
     * A Duration that is not a number throws NumberFormatException, which XmlParser reports as a
     * failed parse.
     */
    public final void endElement(String name) {
        if (name.equals("List") || name.equals("Song")) {
            items.addElement(item);
            item = null;
            return;
        }
        if (text == null) {
            return;
        }
        if (name.equals("Title")) {
            PlaylistInfo.title = text;
        } else if (item == null) {
            return;
        } else if (name.equals("Name")) {
            item.name = text;
        } else if (name.equals("File")) {
            item.file = text;
        } else if (item instanceof Song) {
            Song song = (Song) item;
            if (name.equals("SongID")) {
                song.songId = text;
            } else if (name.equals("Duration")) {
                song.duration = Integer.parseInt(text);
            } else if (name.equals("Cover")) {
                song.coverFile = text;
            } else if (name.equals("Lyrics")) {
                song.lyricsFile = text;
            }
        }
    }

    /**
     * Returns the items of the last parsed playlist, in file order.
     */
    public static PlaylistItem[] getItems() {
        PlaylistItem[] result = new PlaylistItem[items.size()];
        items.copyInto(result);
        return result;
    }
}
