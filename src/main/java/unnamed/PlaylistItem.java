package unnamed;

/**
 * One entry of a loaded playlist. A plain PlaylistItem is a sub-list that opens its own playlist
 * file; songs are Song items.
 */
public class PlaylistItem {

    /** Whether the last loaded list holds songs. */
    static boolean trackMode;

    /** The label shown in the list. */
    String name;
    /** The File element: a sub-list's file name without ".xml", or a song's file. */
    String file;

    /**
     * Returns whether the last loaded list holds songs rather than sub-lists.
     */
    public static boolean isTrackMode() {
        return trackMode;
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns true: this item opens a sub-list. Song returns false.
     */
    public boolean isPlaylist() {
        return true;
    }

    /**
     * Returns the sub-list's file name in the storage folder, without ".xml".
     */
    public final String getFileName() {
        return file;
    }
}
