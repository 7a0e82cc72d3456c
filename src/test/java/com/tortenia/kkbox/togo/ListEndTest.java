package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.Screen;

/**
 * Behind the licence check (see Phone.behindTheCheck: the session key is given by reflection
 * after the check has refused): the last song of a list plays to its end, and 30 s after its load
 * the phone still takes keys, as the play-count task armed by that load does not run with no song.
 */
class ListEndTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>A song name far too long to fit in its row</Name><File>s/1.mp3</File><SongID>1</SongID>"
            + "<Duration>3</Duration></Song>"
            + "<Song><Name>Two</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>3</Duration></Song></Playlist>",
    };

    @Test
    void phoneStillWorksAfterTheListRanOut() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/2.mp3", 3);
        Phone.key(-5);
        TogoListScreen songs = (TogoListScreen) Phone.waitScreen(TogoListScreen.class);
        Phone.waitLoaded(songs);
        Phone.key(-2);
        Phone.key(-5);
        PlayerController player = (PlayerController) Phone.waitScreen(PlayerController.class);
        Phone.waitReady(player, "2", 5000);
        long loaded = System.currentTimeMillis();

        // The song ends, the list has run out; wait past the 30-second mark of its load.
        Thread.sleep(Math.max(0, loaded + 32000 - System.currentTimeMillis()));
        assertNull(PlayerController.getCurrentSongOf(player));

        // Back on the list, up selects the clipped first row and its marquee scrolls.
        Phone.key(-7);
        assertSame(songs, Phone.waitScreen(TogoListScreen.class));
        Phone.key(-1);
        assertEquals(0, songs.getIndex());
        Thread.sleep(1000);
        assertTrue(TrackListView.getMarqueeOffset((TrackListView) Phone.field(Screen.class, songs, "renderer")) > 0);
    }
}
