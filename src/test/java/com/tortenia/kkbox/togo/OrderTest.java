package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.Settings;

import unnamed.Song;

/**
 * Job 3, play order. Behind the licence check (see Phone.behindTheCheck: the test gives the session
 * key by reflection and loads main.xml as initApp does), songs of two seconds play from the list;
 * with repeat all, one and none and then with shuffle on, the left/right keys and the end of a
 * song go where ArrayPlaylist's queue says, and past the end the "no next song" overlay shows.
 * The settings are set in the test; the settings panel is MenuSettingsTest's.
 */
class OrderTest {

    static String song(int n) {
        return "<Song><Name>" + n + "</Name><File>s/" + n + ".mp3</File><SongID>" + n + "</SongID><Duration>2</Duration></Song>";
    }

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>" + song(0) + song(1) + song(2) + "</Playlist>",
    };

    static final String NO_NEXT = "已沒有下一首歌曲";

    PlayerController player;

    @Test
    void keysAndSongEndsFollowTheQueue() throws Exception {
        Settings.setLevel(2);
        Phone.behindTheCheck(CARD);
        for (int i = 0; i < 3; i++) {
            Phone.writeSong("s/" + i + ".mp3", 2);
        }
        Phone.key(-5);
        Phone.waitLoaded(Phone.waitScreen(TogoListScreen.class));
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        player = (PlayerController) Phone.waitScreen(PlayerController.class);
        Phone.waitLoaded(player);
        Song[] songs = (Song[]) Phone.field(ArrayPlaylist.class, null, "songs");
        assertSame(songs[2], playing(songs[2]));
        assertSame(songs[0], playing(songs[0]), "repeat all: the last song's end wraps");
        Phone.key(-3);
        assertSame(songs[2], playing(songs[2]), "repeat all: previous wraps back");

        Settings.setLevel(3);
        Phone.key(-4);
        Thread.sleep(2500);
        assertSame(songs[2], playing(songs[2]), "repeat one: next and the end replay the song");
        assertTrue(PlayerController.isPlaying());

        Settings.setLevel(1);
        assertNull(playing(null), "repeat none: nothing after the last song");
        assertEquals(NO_NEXT, Phone.popup());

        Settings.setOptionOn(true);
        Thread.sleep(1100);
        Phone.key(-7);
        Phone.key(-5);
        Phone.waitLoaded(Phone.waitScreen(PlayerController.class));
        songs = (Song[]) Phone.field(ArrayPlaylist.class, null, "songs");
        int[] order = (int[]) Phone.field(ArrayPlaylist.class, null, "shuffleOrder");
        assertSame(songs[2], playing(songs[2]), "the selected song plays first");
        Phone.key(-4);
        assertSame(songs[order[1]], playing(songs[order[1]]), "shuffle: next");
        Phone.key(-3);
        assertSame(songs[order[0]], playing(songs[order[0]]), "shuffle: previous");
        assertSame(songs[order[1]], playing(songs[order[1]]), "shuffle: the end of a song");
        assertSame(songs[order[2]], playing(songs[order[2]]));
        assertNull(playing(null), "shuffle, repeat none: nothing after the last slot");
        assertEquals(NO_NEXT, Phone.popup());
    }

    /**
     * Waits up to three seconds for the player to hold the song and end its loading (keys wait
     * for that), and gives the song it holds.
     */
    Song playing(Song song) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while ((PlayerController.getCurrentSongOf(player) != song || player.isRepeating())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return PlayerController.getCurrentSongOf(player);
    }
}
