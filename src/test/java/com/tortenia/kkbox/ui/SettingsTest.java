package com.tortenia.kkbox.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The settings panel's keys (Settings.handleKey, with the key names and game actions the phone
 * gives): up/down move between shuffle and repeat and wrap, left/right step the value within its
 * labels and wrap, select (left soft key or FIRE) commits the edited values, back (right soft key)
 * restores them. Runs without the phone.
 */
class SettingsTest {

    static void key(String name, int gameAction) {
        Settings.handleKey(name, gameAction);
    }

    /** Committed shuffle and repeat, then the edited values, then the current setting. */
    static String state() {
        return Settings.isOptionOn() + " " + Settings.getLevel() + " / " + Settings.getOptionValue(0) + " "
            + Settings.getOptionValue(1) + " @" + (Settings.isCurrentOption(0) ? 0 : 1);
    }

    static void toShuffle() {
        if (!Settings.isCurrentOption(0)) {
            key("DOWN", 6);
        }
    }

    @Test
    void keysMoveAndStepWithWrap() {
        Settings.setOptionOn(false);
        Settings.setLevel(1);
        toShuffle();
        key("UP", 1);
        assertEquals("false 1 / 1 1 @1", state(), "up from the first wraps to the last");
        key("DOWN", 6);
        assertEquals("false 1 / 1 1 @0", state(), "down from the last wraps to the first");
        key("RIGHT", 5);
        assertEquals("false 1 / 2 1 @0", state());
        key("RIGHT", 5);
        assertEquals("false 1 / 1 1 @0", state(), "shuffle: on wraps to off");
        key("LEFT", 2);
        assertEquals("false 1 / 2 1 @0", state(), "shuffle: off wraps back to on");
        key("DOWN", 6);
        key("LEFT", 2);
        assertEquals("false 1 / 2 3 @1", state(), "repeat: none wraps back to one");
        key("RIGHT", 5);
        key("RIGHT", 5);
        assertEquals("false 1 / 2 2 @1", state(), "repeat: one wraps to none, then all");
        key("5", 0);
        assertEquals("false 1 / 2 2 @1", state(), "other keys do nothing");
    }

    @Test
    void selectCommitsAndBackRestores() {
        Settings.setOptionOn(false);
        Settings.setLevel(1);
        toShuffle();
        key("RIGHT", 5);
        key("DOWN", 6);
        key("LEFT", 2);
        key("SOFT2", 0);
        assertEquals("false 1 / 1 1 @1", state(), "back restores the committed values");
        key("LEFT", 2);
        key("UP", 1);
        key("RIGHT", 5);
        key("SOFT1", 0);
        assertEquals("true 3 / 2 3 @0", state(), "the left soft key commits");
        key("RIGHT", 5);
        key("SELECT", 8);
        assertEquals("false 3 / 1 3 @0", state(), "FIRE commits");
    }
}
