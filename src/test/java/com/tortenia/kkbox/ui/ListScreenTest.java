/*
 * Checks the six-row scrolling window and wrap-around of ListScreen, plus marquee cancelling and
 * the first screen switch, on one TogoListScreen built once after the phone boots. All tests share
 * that static list, so each list test first loads its own labels through setItems. window()
 * flattens the selection and the visible range into a single string, so each assertion compares
 * the whole state at once.
 */
package com.tortenia.kkbox.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.togo.TogoListScreen;

/**
 * ListScreen's six-row window and wrap, on a list screen of the MIDlet's own (a TogoListScreen
 * given labels directly). The phone is booted (with no card) because the list's renderer needs
 * the screen size and images.
 */
class ListScreenTest {

    /**
     * Shared by every test, so its state carries over from one test to the next;
     * firstMoveNeedsNoScreenBefore relies only on the instance, not on its items.
     */
    static ListScreen list;

    @BeforeAll
    static void boot() throws Exception {
        phone.Launcher.start(new File(Files.createTempDirectory("phone").toFile(), "card"), true, "memory");
        list = new TogoListScreen();
    }

    static void setItems(int n) {
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            labels[i] = "Row " + i;
        }
        list.setItems(labels);
    }

    /** Selected index, then the first and last visible row. */
    static String window() {
        // For an empty list, bottom is one less than top, so the range reads "0--1".
        return list.getIndex() + " " + list.getTop() + "-" + list.getBottom();
    }

    static void down(int times) {
        for (int i = 0; i < times; i++) {
            list.onDown();
        }
    }

    @Test
    void longListScrollsByOneRowAndWraps() {
        setItems(10);
        assertEquals("0 0-5", window());
        down(5);
        // With 10 rows, five downs from 0 reach index 5, which is still the sixth visible row, so
        // the window stays at 0-5.
        assertEquals("5 0-5", window(), "the window holds six rows");
        list.onDown();
        assertEquals("6 1-6", window(), "past the bottom it scrolls one row");
        list.onDownRepeated();
        assertEquals("7 2-7", window(), "a held key moves as a press");
        down(2);
        assertEquals("9 4-9", window());
        list.onDown();
        assertEquals("0 0-5", window(), "after the last comes the first");
        list.onUp();
        // Up from index 0 wraps to 9, and the window is pinned to the end of the list: top 9-5=4,
        // giving 4-9.
        assertEquals("9 4-9", window(), "before the first comes the last");
        for (int i = 0; i < 5; i++) {
            list.onUp();
        }
        // Five ups from 9 reach 4, still the top visible row, so the window does not move until
        // the next up.
        assertEquals("4 4-9", window());
        list.onUpRepeated();
        assertEquals("3 3-8", window(), "above the top it scrolls one row");
    }

    @Test
    void shortListKeepsItsRowsAndWraps() {
        setItems(3);
        assertEquals("0 0-2", window());
        list.onUp();
        assertEquals("2 0-2", window());
        list.onDown();
        assertEquals("0 0-2", window());
        setItems(0);
        list.onDown();
        assertEquals("0 0--1", window(), "an empty list does not move");
    }

    @Test
    void newLabelsStopTheRunningMarquee() throws Exception {
        String[] longLabel = {"A label far too long to fit in one row of the list"};
        list.setItems(longLabel);
        assertTrue(list.isMarqueeRunning(), "the shortened label runs a marquee");
        Field f = ListScreen.class.getDeclaredField("marqueeTask");
        f.setAccessible(true);
        // marqueeTask is private, so the test reads it through reflection to keep a handle on the
        // first task.
        TimerTask first = (TimerTask) f.get(list);
        list.setItems(longLabel);
        // TimerTask.cancel() returns true only when it stops a task that is still scheduled, so
        // false shows the second setItems had already cancelled the first marquee.
        assertFalse(first.cancel(), "the first marquee was left running");
        // Stops the second marquee so its timer does not run on into later tests.
        list.cancelMarquee();
    }

    @Test
    void firstMoveNeedsNoScreenBefore() {
        // Clears the current screen so switchScreen runs with no screen before it; the test passes
        // if the switch completes and the list becomes current.
        KKMIDlet.setScreen(null);
        KKMIDlet.switchScreen(true, null, list);
        assertSame(list, KKMIDlet.getScreen());
    }
}
