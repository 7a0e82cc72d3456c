package unnamed;

/**
 * Constants shared by the MIDlet's classes: the names of the soft keys, the labels of the two
 * play settings and the UTF-8 byte order mark.
 */
public interface Exportable {

    /**
     * Names (as Canvas.getKeyName gives them) of the keys that open menus and confirm: the left
     * soft key.
     */
    String[] SELECT_KEYS = {"SOFT1"};

    /**
     * Names of the keys that go back: the right soft key.
     */
    String[] BACK_KEYS = {"SOFT2"};

    /**
     * Shuffle setting: element 0 is its name, then its values off (1) and on (2).
     */
    String[] SHUFFLE_LABELS = {"隨機播放", "關閉", "開啟"};

    /**
     * Repeat setting: element 0 is its name, then its values none (1), all songs (2) and one
     * song (3).
     */
    String[] REPEAT_LABELS = {"重複播放", "不重複", "全部重複", "單曲重複"};

    /**
     * The UTF-8 byte order mark, written at the start of the text files.
     */
    byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
}
