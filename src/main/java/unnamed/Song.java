package unnamed;

/**
 * A song of a loaded playlist. File paths are relative to the storage folder.
 */
public final class Song extends PlaylistItem {

    String songId;
    /** Length in seconds. */
    int duration;
    String coverFile;
    String lyricsFile;

    public final boolean isPlaylist() {
        return false;
    }

    /**
     * Returns the path of the song's audio file.
     */
    public final String getId() {
        return file;
    }

    /**
     * Returns the id the play counts are kept under.
     */
    public final String getSongId() {
        return songId;
    }

    /**
     * Returns the title, the same text the list shows.
     */
    public final String getTitle() {
        return name;
    }

    /**
     * Returns the length of the song in seconds.
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * Returns the path of the cover image, or null when there is none.
     */
    public final String getCoverFile() {
        return coverFile;
    }

    /**
     * Returns the path of the lyrics file, or null when there is none.
     */
    public final String getLyricsFile() {
        return lyricsFile;
    }
}
