package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tortenia.kkbox.ui.Screen;

/**
 * Behind the licence check (see Phone.behindTheCheck; the test also sets LicenseManager's
 * initialized and configLoaded, as a passed check leaves them): back on the main list asks to
 * confirm, back dismisses, the left soft key quits; the quit stops the player, saves the RMS
 * record, the config file and the metering file, and closes the log.
 */
class ExitTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>20</Duration></Song></Playlist>",
    };

    @Test
    void backOnTheMainListConfirmsAndQuits() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.checkPassedFlags();
        Phone.writeSong("s/1.mp3", 20);
        Phone.playFirstSong();
        Thread.sleep(1000);
        Phone.key(-7);
        Phone.key(-7);
        Screen main = Phone.waitScreen(TogoMenu.class);
        assertTrue(main instanceof TogoMenu);
        assertTrue(PlayerController.isPlaying());

        // What the quit writes is removed first, so that its writes show; a line is logged, so
        // that the log is open.
        Phone.file("kkbox.cfg").delete();
        RecordStore.deleteRecordStore("kk_cfg");
        TogoFileStorage.log(1, "<error> before the exit");

        Phone.key(-7);
        assertEquals("確定要退出？", Phone.popup());
        Phone.key(-7);
        assertEquals(Boolean.FALSE, Phone.field(Screen.class, main, "messageVisible"));
        assertTrue(MIDletBridge.getMIDletContext(Phone.app) != null, "back only dismisses");

        Phone.key(-7);
        assertEquals("確定要退出？", Phone.popup());
        Phone.key(-6);
        assertTrue(MIDletBridge.getMIDletContext(Phone.app) == null, "the MIDlet is destroyed");
        assertTrue(TogoPlayer.isPlayerNull());
        assertFalse(PlayerController.isPlaying());
        assertTrue(Phone.file("kkbox.cfg").length() > 0);
        assertTrue(Phone.file("kkbox_metering.dat").length() > 0);
        assertEquals(1, RecordStore.openRecordStore("kk_cfg", false).getNumRecords());
        assertNull(Phone.field(TogoFileStorage.class, null, "logWriter"));
        String log = new String(Files.readAllBytes(Phone.file("KKBOX_Togo.log").toPath()), "UTF-8");
        assertTrue(log.indexOf("<error> before the exit") >= 0, log);
    }
}
