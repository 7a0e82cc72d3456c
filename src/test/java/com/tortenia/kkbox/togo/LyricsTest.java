package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * Job 4, Lyrics. Behind the licence check: the test starts the real MIDlet, lets the check refuse
 * and then gives what a passed check leaves (Phone.behindTheCheck: the session key by reflection,
 * no refusal popup, main.xml loaded as initApp loads it). A song with a lyrics file plays, key 1
 * shows its lyrics, and the next song has none.
 */
class LyricsTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>Sung</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>10</Duration>"
            + "<Lyrics>l/1.txt</Lyrics></Song>"
            + "<Song><Name>Plain</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>4</Duration></Song>"
            + "</Playlist>",
        "l/1.txt", "<lyrics>\n[00:00 00:03]First\n[00:03 00:06]Second\n[00:06 00:09]Third\n</lyrics>\n",
    };

    /** The band behind the highlighted line (PlayerView.paintContent). */
    static final int BAND = 0x588BB1;
    /** The colour of the "no lyrics" message (its shadow is lighter). */
    static final int MESSAGE = 0x3D3C3C;

    @Test
    void keyOneShowsTheLineOfTheMediaTime() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/1.mp3", 10);
        Phone.writeSong("s/2.mp3", 4);
        PlayerController player = Phone.playFirstSong();
        PlayerView view = PlayerController.getView(player);
        Phone.waitReady(player, "1", 5000);
        LyricsParser lyrics = (LyricsParser) Phone.field(PlayerView.class, view, "lyrics");
        assertEquals(3, lyrics.size());

        // Key 1: the lyrics, the first line highlighted while the media time is under 3 s.
        Phone.key(49);
        waitLyrics(view, true);
        assertTrue(TogoPlayer.getMediaTime() < 2500000);
        Image screen = Phone.paint();
        assertTrue(lyrics.isLineActive(0));
        assertFalse(lyrics.isLineActive(1));
        assertTrue(Phone.count(screen, BAND) > 0);
        assertEquals(0, Phone.count(screen, MESSAGE));

        // From 3 s the second line.
        while (TogoPlayer.getMediaTime() < 3200000) {
            Thread.sleep(50);
        }
        screen = Phone.paint();
        assertFalse(lyrics.isLineActive(0));
        assertTrue(lyrics.isLineActive(1));
        assertFalse(lyrics.isLineActive(2));
        assertTrue(Phone.count(screen, BAND) > 0);

        // The next song has no lyrics: the message instead of lines.
        Phone.key(-4);
        Phone.waitReady(player, "2", 5000);
        screen = Phone.paint();
        assertEquals(0, lyrics.size());
        assertEquals(0, Phone.count(screen, BAND));
        assertTrue(Phone.count(screen, MESSAGE) > 0);

        // Key 1 again: back to the cover.
        Phone.key(49);
        waitLyrics(view, false);
    }

    /** Waits up to three seconds for the player view to show the lyrics or not. */
    private static void waitLyrics(PlayerView view, boolean shown) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (PlayerView.isShowingLyrics(view) != shown && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(shown, PlayerView.isShowingLyrics(view), "lyrics shown");
    }
}
