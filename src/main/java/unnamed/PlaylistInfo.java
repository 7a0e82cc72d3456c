package unnamed;

/**
 * The title of the last loaded playlist.
 */
public final class PlaylistInfo {

    static String title;

    private PlaylistInfo() {
    }

    public static String getTitle() {
        return title;
    }
}
