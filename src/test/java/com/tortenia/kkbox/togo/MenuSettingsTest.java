package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;
import com.tortenia.kkbox.ui.Settings;

/**
 * Job 5, the options menu and the settings. Behind the licence check (see Phone.behindTheCheck:
 * the test gives the session key by reflection and loads main.xml as initApp does), the left soft
 * key opens the image menu on the lists and on the player, up/down move and select acts; the
 * settings panel changes shuffle and repeat, select keeps, back restores; and the kept values
 * come back from the RMS record after a quit. For that last part the test also sets what a passed
 * check leaves in LicenseManager (initialized, configLoaded) by reflection, since saveAll writes
 * only then, and reads the record back with the method the next start's check reads it with.
 */
class MenuSettingsTest implements TogoConstants {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Songs</Name><File>songs</File></List></Playlist>",
        "songs.xml", "<Playlist><Title>Songs</Title>"
            + "<Song><Name>One</Name><File>s/1.mp3</File><SongID>1</SongID><Duration>20</Duration></Song>"
            + "<Song><Name>Two</Name><File>s/2.mp3</File><SongID>2</SongID><Duration>20</Duration></Song>"
            + "</Playlist>",
    };

    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    void menuActsAndSettingsAreKept() throws Exception {
        Phone.behindTheCheck(CARD);
        Phone.writeSong("s/1.mp3", 20);
        Phone.writeSong("s/2.mp3", 20);
        Phone.key(SOFT1);
        menu(new Image[] {infoText, settingText});
        Phone.key(SOFT2);
        Phone.key(FIRE);
        Phone.waitLoaded(Phone.waitScreen(TogoListScreen.class));
        Phone.key(SOFT1);
        menu(new Image[] {playStartText, infoText, settingText});
        Phone.key(SOFT1);
        PlayerController player = (PlayerController) Phone.waitScreen(PlayerController.class);
        assertEquals("One", song(player));

        Phone.key(SOFT1);
        menu(new Image[] {lyricText, playPauseText, playPrevText, playNextText, settingText});
        Phone.key(DOWN);
        Phone.key(SOFT1);
        Thread.sleep(300);
        assertFalse(PlayerController.isPlaying(), "pause");
        select(1);
        assertTrue(PlayerController.isPlaying(), "resume");
        select(3);
        assertEquals("Two", song(player), "next");
        select(2);
        assertEquals("One", song(player), "previous");
        select(0);
        assertTrue(PlayerView.isShowingLyrics(PlayerController.getView(player)), "lyrics");

        Phone.key(SOFT2);
        Phone.key(SOFT1);
        menu(new Image[] {infoText, playPauseText, playPrevText, playNextText, settingText});
        Phone.key(FIRE);
        assertSame(player, KKMIDlet.getScreen(), "show the player");

        Phone.key(SOFT1);
        Phone.key(UP);
        Phone.key(SOFT1);
        assertTrue(Settings.isActive(), "the settings panel");
        Phone.key(RIGHT);
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.key(SOFT1);
        assertFalse(Settings.isActive());
        assertTrue(Settings.isOptionOn(), "shuffle kept");
        assertEquals(2, Settings.getLevel(), "repeat all kept");
        Phone.key(SOFT1);
        Phone.key(UP);
        Phone.key(FIRE);
        Phone.key(LEFT);
        Phone.key(UP);
        Phone.key(LEFT);
        Phone.key(SOFT2);
        assertFalse(Settings.isActive());
        assertEquals("true 2 2 2", Settings.isOptionOn() + " " + Settings.getLevel() + " "
            + Settings.getOptionValue(0) + " " + Settings.getOptionValue(1), "back restores");

        Phone.checkPassedFlags();
        KKMIDlet.quit(true);
        Settings.setOptionOn(false);
        Settings.setLevel(1);
        Method load = LicenseManager.class.getDeclaredMethod("loadCfgRecordStore2", new Class[0]);
        load.setAccessible(true);
        assertEquals(Boolean.TRUE, load.invoke(null, new Object[0]));
        assertTrue(Settings.isOptionOn(), "shuffle read back");
        assertEquals(2, Settings.getLevel(), "repeat read back");
    }

    /** The menu is open on the current screen with the given items, the first one selected. */
    static void menu(Image[] items) throws Exception {
        Screen screen = KKMIDlet.getScreen();
        Object renderer = Phone.field(Screen.class, screen, "renderer");
        assertTrue(screen.isOptionsOpen(), "menu open");
        assertArrayEquals(items, (Image[]) Phone.field(ToGoMenuScreen.class, renderer, "options"));
        assertEquals(Integer.valueOf(0), Phone.field(ToGoMenuScreen.class, renderer, "selectedOption"));
    }

    /** Selects the item at index of a closed menu with the keys, and lets it act. */
    static void select(int index) throws Exception {
        if (KKMIDlet.getScreen().isOptionsOpen()) {
            throw new AssertionError("the menu stayed open");
        }
        Phone.key(SOFT1);
        for (int i = 0; i < index; i++) {
            Phone.key(DOWN);
        }
        Phone.key(SOFT1);
        Thread.sleep(300);
    }

    /** The title of the song the player holds, once its loading has ended. */
    static String song(PlayerController player) throws Exception {
        Phone.waitLoaded(player);
        return PlayerController.getCurrentSongOf(player).getTitle();
    }
}
