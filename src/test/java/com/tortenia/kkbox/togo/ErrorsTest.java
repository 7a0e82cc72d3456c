package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;

/**
 * Behind the licence check (see Phone.behindTheCheck): a song file without audio gives the
 * player's error popup and an error line in the log file; popups queued behind it show one at a
 * time, each error until back dismisses it, an info overlay for a second or until a key.
 */
class ErrorsTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>Bad</Name><File>s/bad.mp3</File><SongID>1</SongID><Duration>3</Duration></Song></Playlist>",
    };

    @Test
    void errorsQueueAsPopupsAndReachTheLog() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/bad.mp3", 0);
        PlayerController player = Phone.playFirstSong();
        String error = Phone.popup();
        assertTrue(error.startsWith("播放器發生錯誤"), error);
        String log = new String(Files.readAllBytes(Phone.file("KKBOX_Togo.log").toPath()), "UTF-8");
        assertTrue(log.indexOf("<error> prefetchPlayer(): javax.microedition.media.MediaException") >= 0, log);

        KKMIDlet.showError("second");
        KKMIDlet.showNotice("info");
        Vector queue = (Vector) Phone.field(Screen.class, null, "taskQueue");
        assertEquals(3, queue.size());
        Phone.key(-6);
        assertEquals(error, Phone.popup());
        Phone.key(-7);
        assertEquals("second", Phone.popup());
        Phone.key(-7);
        assertEquals("info", Phone.popup());
        Thread.sleep(1200);
        assertEquals(Boolean.FALSE, Phone.field(Screen.class, player, "noticeVisible"));
        assertTrue(queue.isEmpty());

        // A word wider than a popup line is cut; the lines hold the whole message.
        String word = "second: abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz.";
        KKMIDlet.showError(word);
        assertEquals(word, Phone.popup());
        assertEquals(3, ((String[]) Phone.field(Screen.class, player, "errorLines")).length);
        Phone.key(-7);

        KKMIDlet.showNotice("info");
        KKMIDlet.showError("last");
        assertEquals("info", Phone.popup());
        Phone.key(-7);
        Thread.sleep(1200);
        assertEquals("last", Phone.popup(), "the overlay's second, ended after a key, took the next popup down");
    }
}
