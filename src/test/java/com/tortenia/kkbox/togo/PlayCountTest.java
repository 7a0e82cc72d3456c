package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * Behind the licence check (see Phone.behindTheCheck): the metering file an earlier run left is
 * read by MeteringRecord.load, the last step of a passed check, which the test runs here along with
 * setting LicenseManager's initialized and configLoaded as a passed check leaves them. A song
 * played for 30 s is counted on top of the counts read, and when the phone ends the MIDlet the
 * counts are written to the metering file.
 */
class PlayCountTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>33</Duration></Song></Playlist>",
    };

    @Test
    void countsAreReadAtTheCheckAndWrittenOnExit() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.write("kkbox_metering.dat", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Metering><Version>1</Version>"
                + "<ItemCount>2</ItemCount><Item><SongID>1</SongID><Times>2</Times></Item>"
                + "<Item><SongID>7</SongID><Times>4</Times></Item></Metering>").getBytes("UTF-8"));
        MeteringRecord.load();
        Phone.checkPassedFlags();
        Phone.writeSong("s/1.mp3", 33);
        Phone.playFirstSong();

        // VerifyTask counts the play 30 s after the song has loaded.
        Object first = ((Vector) Phone.field(MeteringRecord.class, null, "records")).elementAt(0);
        long end = System.currentTimeMillis() + 35000;
        while (((Integer) Phone.field(MeteringRecord.class, first, "playCount")).intValue() == 2
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        MIDletBridge.getMIDletAccess(Phone.app).destroyApp(true);

        String saved = new String(Files.readAllBytes(Phone.file("kkbox_metering.dat").toPath()), "UTF-8")
                .replaceAll("\\s", "");
        assertTrue(saved.indexOf("<ItemCount>2</ItemCount><Item><SongID>1</SongID><Times>3</Times></Item>"
                + "<Item><SongID>7</SongID><Times>4</Times></Item></Metering>") >= 0, saved);
    }
}
