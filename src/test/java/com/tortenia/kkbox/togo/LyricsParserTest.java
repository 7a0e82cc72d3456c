package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The lyrics format (README): only the text between &lt;lyrics&gt; and &lt;/lyrics&gt; is read;
 * each line is "[mm:ss mm:ss]text", the times when it starts and ends; other lines are skipped
 * and the text is trimmed. Media times are in microseconds.
 */
class LyricsParserTest {

    /** Media time in microseconds from seconds. */
    private static long at(double seconds) {
        return (long) (seconds * 1000000);
    }

    @Test
    void eachLineHoldsItsTimeRange() {
        LyricsParser lyrics = new LyricsParser();
        assertTrue(lyrics.parseLyrics("[00:00 00:30]Before the tag\n"
                + "<lyrics>\r\n"
                + "[00:12 00:17]  First line \r\n"
                + "[0:17 0:23]One-digit minutes\n"
                + "00:17 00:23 No brackets\n"
                + "[00:17-00:23]No space\n"
                + "Plain words\n"
                + "\n"
                + "[00:17 00:23]Second line\n"
                + "[01:05 01:09]Third line\n"
                + "</lyrics>\n"
                + "[02:00 02:10]After the tag\n"));
        assertEquals(3, lyrics.size());
        assertEquals("First line", lyrics.getLineText(0));
        assertEquals("Second line", lyrics.getLineText(1));
        assertEquals("Third line", lyrics.getLineText(2));

        // A line holds its start and not its end: [00:12 00:17] runs from 12 s up to 17 s.
        double[] times = {0, 11.99, 12, 16.99, 17, 22.99, 23, 64.99, 65, 68.99, 69, 125};
        int[] lines = {-1, -1, 0, 0, 1, 1, -1, -1, 2, 2, -1, -1};
        for (int i = 0; i < times.length; i++) {
            assertEquals(lines[i], lyrics.findLineIndex(at(times[i])), "line at " + times[i] + " s");
        }
        // The line found is the one marked active.
        lyrics.findLineIndex(at(66));
        assertFalse(lyrics.isLineActive(0));
        assertFalse(lyrics.isLineActive(1));
        assertTrue(lyrics.isLineActive(2));
    }

    @Test
    void withoutTheLyricsTagsThereAreNoLines() {
        LyricsParser lyrics = new LyricsParser();
        assertTrue(lyrics.parseLyrics("<LYRICS>\n[00:01 00:02]Upper-case tags\n</Lyrics>"));
        assertEquals(1, lyrics.size());
        // A new text replaces the lines of the last.
        assertTrue(lyrics.parseLyrics("[00:01 00:02]No tags"));
        assertEquals(0, lyrics.size());
        assertTrue(lyrics.parseLyrics("<lyrics>\n[00:01 00:02]No end tag\n"));
        assertEquals(0, lyrics.size());
        assertEquals(-1, lyrics.findLineIndex(at(1.5)));
        assertFalse(lyrics.parseLyrics(null));
        assertFalse(lyrics.parseLyrics(""));
    }
}
