package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (see Phone.behindTheCheck): FIRE on a song plays it through the media
 * player and the end of a song goes to the next.
 */
class PlayTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>3</Duration></Song>"
            + "<Song><Name>Two</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>3</Duration></Song>"
            + "</Playlist>",
    };

    @Test
    void songPlaysAndTheNextFollows() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/1.mp3", 3);
        Phone.writeSong("s/2.mp3", 3);
        Phone.key(-5);
        TogoListScreen songs = (TogoListScreen) Phone.waitScreen(TogoListScreen.class);
        Phone.waitLoaded(songs);
        Phone.key(-5);
        PlayerController player = (PlayerController) Phone.waitScreen(PlayerController.class);
        Thread.sleep(1000);
        assertTrue(PlayerController.isPlayingStatic());
        assertEquals("One", PlayerController.getCurrentSongOf(player).getTitle());
        Thread.sleep(3000);
        assertEquals("Two", PlayerController.getCurrentSongOf(player).getTitle());
    }
}
