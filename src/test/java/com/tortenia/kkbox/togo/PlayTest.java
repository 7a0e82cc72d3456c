package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;


/**
 * Job 2, Play. Behind the licence check: the test starts the real MIDlet, lets the check refuse
 * and then gives what a passed check leaves (Phone.behindTheCheck: the session key by reflection,
 * no refusal popup, main.xml loaded as initApp loads it). From there the phone's keys drive the
 * list and the player screen; the songs play on the media-player stand-in, whose clock is the
 * wall clock.
 */
class PlayTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>3</Duration></Song>"
            + "<Song><Name>Artist\uFF0FTitle\u3010Live\u3011</Name><File>s/2.mp3</File><SongID>2</SongID>"
            + "<Duration>40</Duration><Cover>c/2.png</Cover></Song>"
            + "<Song><Name>Three</Name><File>s/3.mp3</File><SongID>3</SongID><Duration>3</Duration></Song>"
            + "</Playlist>",
    };

    static final int RED = 0xFF0000;
    static final int BLUE = 0x0000FF;
    /** Colours of the placeholder images progressbar_full and progressbar_empty. */
    static final int BAR_FULL = 0x78C8FF;
    static final int BAR_EMPTY = 0x3C3C3C;
    /** Colour of a filled volume bar (PlayerView.drawVolumeBars). */
    static final int VOLUME_BAR = 0xD4D4D4;

    /**
     * One boot, one walk through the player: the first song ends and the next (40 s, with a cover)
     * follows; its title is split, its cover scaled, its times and progress bar shown; FIRE and
     * key 3 pause and resume; up/down and keys 9/7 change the volume; held right/left seek; keys
     * 1, 9, 7, 8 act on the list; 30 s into the song the play is counted and the next song is
     * prepared, and right/left then go to the next/previous song.
     */
    @Test
    void playerPlaysThroughTheList() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/1.mp3", 3);
        Phone.writeSong("s/2.mp3", 40);
        Phone.writeSong("s/3.mp3", 3);
        BufferedImage cover = new BufferedImage(190, 190, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 190; y++) {
            for (int x = 0; x < 190; x++) {
                cover.setRGB(x, y, x < 95 ? RED : BLUE);
            }
        }
        Phone.file("c").mkdirs();
        ImageIO.write(cover, "png", Phone.file("c/2.png"));

        Phone.key(-5);
        TogoListScreen songs = (TogoListScreen) Phone.waitScreen(TogoListScreen.class);
        Phone.waitLoaded(songs);
        Phone.key(-5);
        PlayerController player = (PlayerController) Phone.waitScreen(PlayerController.class);
        PlayerView view = PlayerController.getView(player);

        // The first song (3 s) ends and the second follows.
        Phone.waitReady(player, "2", 8000);
        long loaded = System.currentTimeMillis();
        // The stand-in loads a song in milliseconds; a phone taking over 3 s sets this flag, and
        // only then does prepareNext open the next song ahead.
        Phone.setField(TogoPlayer.class, "slowLoad", Boolean.TRUE);

        // Title: the part after "／" and before "【"; the rest goes to the second line.
        assertEquals("Title", PlayerView.getTitleText(view));
        assertEquals("\u3010Live\u3011", PlayerView.getSecondaryText(view));
        // Cover: 190 x 190 scaled to the cover size, 95 x 95 on this screen, and shown.
        Image scaled = (Image) Phone.field(PlayerView.class, null, "coverImage");
        assertEquals(95, scaled.getWidth());
        assertEquals(95, scaled.getHeight());
        assertEquals(RED, rgb(scaled, 10, 50));
        assertEquals(BLUE, rgb(scaled, 85, 50));
        assertEquals(Phone.count(scaled, RED), Phone.count(Phone.paint(), RED));
        // Events whose data is no String, as a phone's player sends them, are taken in.
        player.playerUpdate(Phone.current(), "volumeChanged", Phone.current().getControl("VolumeControl"));
        player.playerUpdate(Phone.current(), "durationUpdated", Long.valueOf(40000000L));

        // Held right seeks 3 s ahead per repeat, held left 3 s back; the song stays. Beside the
        // wall clock, the media time moves by the seeks less the time a seek holds the player
        // stopped (under a second here).
        long before = TogoPlayer.getMediaTime();
        long start = System.currentTimeMillis();
        hold(-4, 2);
        Phone.waitLoaded(player);
        long moved = TogoPlayer.getMediaTime() - before - (System.currentTimeMillis() - start) * 1000;
        assertTrue(moved > 4500000 && moved <= 6000000, "moved " + moved);
        before = TogoPlayer.getMediaTime();
        start = System.currentTimeMillis();
        hold(-3, 1);
        Phone.waitLoaded(player);
        moved = TogoPlayer.getMediaTime() - before - (System.currentTimeMillis() - start) * 1000;
        assertTrue(moved > -4500000 && moved <= -3000000, "moved " + moved);
        assertEquals("2", PlayerController.getCurrentSongOf(player).getSongId());
        waitPlaying(true);

        // Pause with FIRE, resume with key 3.
        Phone.key(-5);
        waitPlaying(false);
        long paused = TogoPlayer.getMediaTime();
        Thread.sleep(300);
        assertEquals(paused, TogoPlayer.getMediaTime());
        // While paused: the times "mm:ss" and the progress bar, 120 pixels for 40 s.
        long time = paused / 1000000;
        Image screen = Phone.paint();
        assertEquals((time < 10 ? "00:0" : "00:") + time, TogoPlayer.getPositionText());
        assertEquals("00:40", TogoPlayer.getDurationText());
        int row = rowWithMost(screen, BAR_FULL);
        assertEquals(120 * time / 40, inRow(screen, row, BAR_FULL));
        // (the time labels may cover a few pixels of the empty part at either end)
        assertTrue(inRow(screen, row, BAR_EMPTY) > 100 - 120 * time / 40);

        Phone.key(51);
        waitPlaying(true);
        Thread.sleep(100);
        assertTrue(TogoPlayer.getMediaTime() > paused);

        // Volume: up shows the bars and raises the level by 10 from 50; key 9 raises, key 7 and
        // down lower it; the bars hide a second after the last change.
        assertEquals(50, volume());
        Phone.key(-1);
        waitVolume(60);
        assertTrue(view.isVolumeVisible());
        assertTrue(Phone.count(Phone.paint(), VOLUME_BAR) > 0);
        Phone.key(57);
        waitVolume(70);
        Phone.key(55);
        waitVolume(60);
        Phone.key(-2);
        waitVolume(50);
        Thread.sleep(1200);
        assertFalse(view.isVolumeVisible());
        assertEquals(0, Phone.count(Phone.paint(), VOLUME_BAR));

        // On the list: key 1 raises and key 9 lowers the volume, key 7 pauses and resumes, key 8
        // shows the player again.
        Phone.key(-7);
        assertSame(songs, Phone.waitScreen(TogoListScreen.class));
        Phone.key(49);
        waitVolume(60);
        Phone.key(57);
        waitVolume(50);
        Phone.key(55);
        waitPlaying(false);
        Phone.key(55);
        waitPlaying(true);
        Phone.key(56);
        assertSame(player, Phone.waitScreen(PlayerController.class));

        // 30 s after the load: the play of song 2 is counted (and not that of song 1, which
        // ended at 3 s) and song 3 is prepared on a player of its own.
        Thread.sleep(Math.max(0, loaded + 30000 - System.currentTimeMillis()));
        long end = System.currentTimeMillis() + 5000;
        Player prepared;
        while ((prepared = (Player) Phone.field(TogoPlayer.class, null, "nextPlayer")) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, playCount("2"));
        assertEquals(-1, playCount("1"));
        assertEquals("s/3.mp3", Phone.field(TogoPlayer.class, null, "nextSongId"));
        assertNotNull(prepared, "no next song prepared");
        assertEquals(Player.PREFETCHED, prepared.getState());

        // Right: the next song, on the prepared player. Left: the previous song.
        Phone.key(-4);
        Phone.waitReady(player, "3", 3000);
        assertSame(prepared, Phone.current());
        Phone.key(-3);
        Phone.waitReady(player, "2", 3000);

        // Resuming the playing player returns at once.
        Thread resume = new Thread() {
            public void run() {
                TogoPlayer.resume();
            }
        };
        resume.setDaemon(true);
        resume.start();
        resume.join(2000);
        assertFalse(resume.isAlive(), "resume of a started player never returns");
        // A reset (the stop) closes the prepared next song's stream as well as the playing one's.
        Phone.setField(TogoPlayer.class, "slowLoad", Boolean.TRUE);
        TogoPlayer.prepareNext();
        InputStream playing = (InputStream) Phone.field(TogoPlayer.class, null, "currentStream");
        InputStream next = (InputStream) Phone.field(TogoPlayer.class, null, "nextStream");
        assertNotNull(Phone.field(TogoPlayer.class, null, "nextPlayer"));
        TogoPlayer.reset();
        assertTrue(closed(playing), "the playing song's stream is closed");
        assertTrue(closed(next), "the prepared song's stream is closed");
    }

    /** Whether reading the stream fails because it is closed. */
    private static boolean closed(InputStream in) {
        try {
            in.read();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** The "mm:ss" format of the player's times, from whole seconds. */
    @Test
    void timesReadAsMinutesAndSeconds() throws Exception {
        Method format = TogoPlayer.class.getDeclaredMethod("formatTime", new Class[] {long.class});
        format.setAccessible(true);
        long[] seconds = {0, 9, 59, 60, 125, 599, 3599, 6000};
        String[] texts = {"00:00", "00:09", "00:59", "01:00", "02:05", "09:59", "59:59", "100:00"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(texts[i], format.invoke(null, new Object[] {Long.valueOf(seconds[i])}));
        }
    }

    /** Waits up to three seconds for the player screen's playing flag to be the given one. */
    private static void waitPlaying(boolean playing) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (PlayerController.isPlaying() != playing && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(playing, PlayerController.isPlaying(), "playing");
    }

    /** Waits up to three seconds for the current player's volume level to be the given one. */
    private static void waitVolume(int level) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (volume() != level && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(level, volume(), "volume");
    }

    /** Holds a key: pressed, repeated the given times, released. */
    private static void hold(int code, int repeats) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Phone.app).getDisplayAccess();
        display.keyPressed(code);
        for (int i = 0; i < repeats; i++) {
            Thread.sleep(250);
            display.keyRepeated(code);
        }
        Thread.sleep(250);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** The level of the current player's volume control. */
    private static int volume() throws Exception {
        return ((VolumeControl) Phone.current().getControl("VolumeControl")).getLevel();
    }

    /** The count of plays recorded for a song id, -1 if none. */
    private static int playCount(String songId) throws Exception {
        Vector records = (Vector) Phone.field(MeteringRecord.class, null, "records");
        for (int i = 0; i < records.size(); i++) {
            if (songId.equals(Phone.field(MeteringRecord.class, records.elementAt(i), "songId"))) {
                return ((Integer) Phone.field(MeteringRecord.class, records.elementAt(i), "playCount")).intValue();
            }
        }
        return -1;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The row of the image with the most pixels of the colour. */
    private static int rowWithMost(Image image, int colour) {
        int row = 0;
        for (int y = 1; y < image.getHeight(); y++) {
            if (inRow(image, y, colour) > inRow(image, row, colour)) {
                row = y;
            }
        }
        return row;
    }

    /** How many pixels of the image's row have the colour. */
    private static int inRow(Image image, int y, int colour) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int n = 0;
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }
}
