package com.tortenia.kkbox.togo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.EncryptingOutputStream;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;

/**
 * Test helper shared by the tests that need the phone: boots the emulated phone headless (once per
 * JVM) with a card folder, as phone.Launcher does, starts the MIDlet as the phone does, waits for
 * the splash to give way, and reads what the screen shows.
 */
final class Phone {
    /** The card folder; its storage folder is KKBOX2GO. */
    static File card;
    static KKTogoApp app;

    private Phone() {
    }

    /** Starts the MIDlet with a new card folder, made when withCard is true. */
    static KKTogoApp start(boolean withCard) throws Exception {
        card = new File(Files.createTempDirectory("phone").toFile(), "card");
        if (withCard) {
            card.mkdirs();
        }
        return startOn(card, "memory");
    }

    /** Starts the MIDlet on the given card folder, with RMS kept as rms ("memory" or "file"). */
    static KKTogoApp startOn(File folder, String rms) throws Exception {
        card = folder;
        phone.Launcher.start(card, true, rms);
        app = (KKTogoApp) MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 20000;
        while (Display.getDisplay(app).getCurrent() == null
                || Display.getDisplay(app).getCurrent() instanceof SplashCanvas) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the splash never gave way");
            }
            Thread.sleep(50);
        }
        return app;
    }

    /**
     * Runs a first start on a new card in a phone of its own (another JVM, RMS files kept in the
     * card's parent folder) and ends that phone once the storage folder holds the phone's public
     * key file, its last write. Returns the card folder, for secondStart.
     */
    static File firstStartElsewhere() throws Exception {
        File folder = new File(Files.createTempDirectory("phone").toFile(), "card");
        folder.mkdirs();
        Process phone = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + folder.getParent(), "-cp",
                System.getProperty("java.class.path"), "phone.Launcher", "--headless", folder.getPath()})
                .redirectErrorStream(true).redirectOutput(new File(folder.getParentFile(), "first-start.log")).start();
        File key = new File(new File(folder, "KKBOX2GO"), "phdhpubk.dat");
        long end = System.currentTimeMillis() + 30000;
        while (key.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        phone.destroy();
        phone.waitFor();
        if (key.length() == 0) {
            throw new AssertionError("the first start wrote no public key file");
        }
        return folder;
    }

    /** Starts the MIDlet in this JVM on a card that firstStartElsewhere started, with its RMS files. */
    static KKTogoApp secondStart(File folder) throws Exception {
        System.setProperty("user.home", folder.getParent());
        return startOn(folder, "file");
    }

    /** Presses and releases a key, as the phone's keypad sends them. */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    /** The texts of the popups waiting behind the one showing. */
    static String queued() throws Exception {
        Vector queue = (Vector) field(Screen.class, null, "taskQueue");
        StringBuffer text = new StringBuffer();
        for (int i = 1; i < queue.size(); i++) {
            Field[] fields = queue.elementAt(i).getClass().getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                fields[j].setAccessible(true);
                Object value = fields[j].get(queue.elementAt(i));
                if (value instanceof String[]) {
                    for (int k = 0; k < ((String[]) value).length; k++) {
                        text.append(((String[]) value)[k]);
                    }
                } else if (value instanceof String) {
                    text.append(value);
                }
            }
        }
        return text.toString();
    }

    /** The session key these tests give the MIDlet, and encrypt their songs with. */
    static final byte[] SESSION_KEY = "test session key".getBytes();

    /**
     * Starts the MIDlet on a new card, waits for the licence check to refuse (there is no desktop
     * side), then sets up what a passed check leaves: the session key (given by reflection), no
     * message, and the card's playlists (name/XML pairs) with main.xml loaded on the main screen
     * as initApp does.
     */
    static TogoMenu behindTheCheck(String[] playlists) throws Exception {
        start(true);
        popup();
        setField(LicenseManager.class, "sessionKey", SESSION_KEY);
        ((Vector) field(Screen.class, null, "taskQueue")).removeAllElements();
        setField(Screen.class, KKMIDlet.getScreen(), "messageVisible", Boolean.FALSE);
        for (int i = 0; i < playlists.length; i += 2) {
            write(playlists[i], playlists[i + 1].getBytes("UTF-8"));
        }
        TogoMenu main = (TogoMenu) KKMIDlet.getScreen();
        main.loadPlaylist("main.xml");
        waitLoaded(main);
        return main;
    }

    /**
     * Sets LicenseManager's flags as a passed check leaves them (initialized, configLoaded), by
     * reflection, so that leaving the MIDlet saves what saveAll saves.
     */
    static void checkPassedFlags() throws Exception {
        setField(LicenseManager.class, "initialized", Boolean.TRUE);
        setField(LicenseManager.class, "configLoaded", Boolean.TRUE);
    }

    /** FIRE on the main list's first row, then FIRE on that list's first song: the player screen. */
    static PlayerController playFirstSong() throws Exception {
        key(-5);
        waitLoaded(waitScreen(TogoListScreen.class));
        key(-5);
        return (PlayerController) waitScreen(PlayerController.class);
    }

    /** Waits until the screen has ended its loading (repeating) state. */
    static void waitLoaded(Screen screen) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(100);
        } while (screen.isRepeating() && System.currentTimeMillis() < end);
    }

    /**
     * Writes a song of the given length: MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, silent),
     * encrypted with the session key as the desktop side writes them.
     */
    static void writeSong(String name, int seconds) throws IOException {
        int frames = seconds * 44100 / 1152;
        byte[] song = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            song[i * 417] = (byte) 0xFF;
            song[i * 417 + 1] = (byte) 0xFB;
            song[i * 417 + 2] = (byte) 0x90;
            song[i * 417 + 3] = (byte) 0x64;
        }
        File f = file(name);
        f.getParentFile().mkdirs();
        EncryptingOutputStream out = new EncryptingOutputStream(new FileOutputStream(f), SESSION_KEY);
        out.write(song);
        out.close();
    }

    static void setField(Class type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static void setField(Class type, String name, Object value) throws Exception {
        setField(type, null, name, value);
    }

    /** Waits up to ten seconds for the screen the phone shows to be of exactly the given class. */
    static Screen waitScreen(Class type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (KKMIDlet.getScreen().getClass() != type && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return KKMIDlet.getScreen();
    }

    /** The player of the current song. */
    static Player current() throws Exception {
        return (Player) field(TogoPlayer.class, null, "currentPlayer");
    }

    /** Waits until the player screen has loaded the song of the given id and it plays. */
    static void waitReady(PlayerController player, String songId, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (PlayerController.getCurrentSongOf(player) != null
                    && songId.equals(PlayerController.getCurrentSongOf(player).getSongId())
                    && PlayerView.getState(PlayerController.getView(player)) == 4
                    && !player.isRepeating() && current() != null && current().getState() == Player.STARTED) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("song " + songId + " never became ready");
    }

    /** The current screen painted into an image of the screen's size. */
    static Image paint() {
        Image image = Image.createImage(KKMIDlet.getScreenWidth(), KKMIDlet.getScreenHeight());
        KKMIDlet.getScreen().paint(image.getGraphics());
        return image;
    }

    /** How many pixels of the image have the colour. */
    static int count(Image image, int colour) {
        int[] all = new int[image.getWidth() * image.getHeight()];
        image.getRGB(all, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if ((all[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }

    /** The storage folder's file name. */
    static File file(String name) {
        return new File(new File(card, "KKBOX2GO"), name);
    }

    static void write(String name, byte[] data) throws IOException {
        File f = file(name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** Reads a private field of an object (or of a class, for a static one). */
    static Object field(Class type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The lines of the popup the current screen shows; with none, it waits up to five seconds for
     * one and then gives null.
     */
    static String popup() throws Exception {
        String[][] kinds = {{"messageVisible", "messageLines"}, {"errorVisible", "errorLines"}, {"noticeVisible", "noticeLines"}};
        long end = System.currentTimeMillis() + 5000;
        do {
            Screen screen = KKMIDlet.getScreen();
            for (int i = 0; i < kinds.length; i++) {
                if (Boolean.TRUE.equals(field(Screen.class, screen, kinds[i][0]))) {
                    String[] lines = (String[]) field(Screen.class, screen, kinds[i][1]);
                    StringBuffer text = new StringBuffer();
                    for (int j = 0; j < lines.length; j++) {
                        text.append(lines[j]);
                    }
                    return text.toString();
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
