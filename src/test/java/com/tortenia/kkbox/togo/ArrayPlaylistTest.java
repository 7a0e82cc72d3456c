/*
 * Tests the static queue in ArrayPlaylist, with Settings.setOptionOn switching shuffle and
 * Settings.setLevel picking repeat none (1), all (2) or one (3). The queue and the settings are
 * static and shared, so each test sets what it needs before calling setQueue. The shuffle test
 * reads the private shuffleOrder array by reflection: slot i of the queue plays s[order()[i]], and
 * comparing arrays by identity shows when a new order was built.
 */
package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.Settings;

import unnamed.Song;

/**
 * The rules of ArrayPlaylist's queue in each mode: shuffle off and on, repeat none (1), all (2)
 * and one (3); previous, next and the peek advance(false). The phone is booted (with no card)
 * only because the queue repaints the screen when it moves.
 */
class ArrayPlaylistTest {

    /**
     * Runs once for the whole class; the queue needs a booted phone before any test moves it.
     */
    @BeforeAll
    static void boot() throws Exception {
        Phone.start(false);
    }

    /**
     * The songs are empty new instances; the tests compare them only by identity with assertSame,
     * so distinct objects are enough.
     */
    static Song[] songs(int n) {
        Song[] songs = new Song[n];
        for (int i = 0; i < n; i++) {
            songs[i] = new Song();
        }
        return songs;
    }

    /**
     * Null is the target because shuffleOrder is a static field.
     */
    static int[] order() throws Exception {
        return (int[]) Phone.field(ArrayPlaylist.class, null, "shuffleOrder");
    }

    @Test
    void listOrderStopsAtTheEndsOrWrapsWithRepeatAll() {
        Settings.setOptionOn(false);
        Settings.setLevel(1);
        Song[] s = songs(3);
        // The queue starts at s[1], the second argument; the first argument, 4, is what
        // isMarked(4) matches at the end of the test.
        ArrayPlaylist.setQueue(4, 1, s);
        assertSame(s[1], ArrayPlaylist.current());
        assertSame(s[2], ArrayPlaylist.advance(false));
        assertSame(s[1], ArrayPlaylist.current(), "a peek does not move");
        assertSame(s[2], ArrayPlaylist.next());
        // At the last song with repeat none, both the peek and next give null, and current keeps
        // s[2].
        assertNull(ArrayPlaylist.advance(false));
        assertNull(ArrayPlaylist.next());
        assertSame(s[2], ArrayPlaylist.current(), "past the end it stays");
        assertSame(s[1], ArrayPlaylist.previous());
        assertSame(s[0], ArrayPlaylist.previous());
        assertNull(ArrayPlaylist.previous());

        // Repeat all takes effect on the next move: from s[0], previous wraps round to s[2].
        Settings.setLevel(2);
        assertSame(s[2], ArrayPlaylist.previous(), "repeat all: before the first is the last");
        assertSame(s[0], ArrayPlaylist.advance(false));
        assertTrue(ArrayPlaylist.isCurrent(2));
        assertSame(s[0], ArrayPlaylist.next(), "repeat all: after the last is the first");
        assertTrue(ArrayPlaylist.isCurrent(0) && ArrayPlaylist.isMarked(4));
    }

    @Test
    void shuffleFollowsItsOrderAndReshufflesWithRepeatAll() throws Exception {
        Settings.setOptionOn(true);
        Settings.setLevel(1);
        Song[] s = songs(4);
        ArrayPlaylist.setQueue(0, 0, s);
        // The order is kept to check that no move before a wrap-around replaces it.
        int[] o = order();
        int[] sorted = (int[]) o.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3}, sorted, "every song once");
        assertSame(s[o[1]], ArrayPlaylist.advance(false));
        assertSame(s[o[1]], ArrayPlaylist.next());
        assertSame(s[o[2]], ArrayPlaylist.next());
        assertSame(s[o[3]], ArrayPlaylist.next());
        assertTrue(ArrayPlaylist.isCurrent(o[3]));
        assertNull(ArrayPlaylist.next(), "repeat none: past the last slot");
        assertSame(s[o[2]], ArrayPlaylist.previous());
        assertSame(s[o[1]], ArrayPlaylist.previous());
        assertSame(s[o[0]], ArrayPlaylist.previous());
        assertNull(ArrayPlaylist.previous(), "repeat none: before slot 0");

        // With repeat all, going back from slot 0 builds a new order and lands on its last slot,
        // so the expected song is read from the new array n.
        Settings.setLevel(2);
        Song last = ArrayPlaylist.previous();
        int[] n = order();
        assertNotSame(o, n, "going back past slot 0 reshuffles");
        assertSame(s[n[3]], last, "and lands on the last slot");
        assertSame(s[n[0]], ArrayPlaylist.advance(false));
        assertSame(n, order(), "a peek does not reshuffle");
        Song first = ArrayPlaylist.next();
        assertNotSame(n, order(), "going on past the last slot reshuffles");
        assertSame(s[order()[0]], first);
    }

    @Test
    void repeatOneStaysAndNothingMovesWithoutACurrentSong() {
        Song[] s = songs(3);
        Settings.setLevel(3);
        // Repeat one is checked first with shuffle off, then on; in both cases next, previous and
        // the peek return the current song.
        for (int shuffle = 0; shuffle < 2; shuffle++) {
            Settings.setOptionOn(shuffle == 1);
            ArrayPlaylist.setQueue(0, 2, s);
            assertSame(s[2], ArrayPlaylist.next());
            assertSame(s[2], ArrayPlaylist.previous());
            assertSame(s[2], ArrayPlaylist.advance(false));
            assertTrue(ArrayPlaylist.isCurrent(2) && ArrayPlaylist.isMarked(0), "the same queue keeps its mark");
        }
        // After reset there is no current song, so every move returns null and no mark matches.
        ArrayPlaylist.reset();
        assertNull(ArrayPlaylist.current());
        assertNull(ArrayPlaylist.next());
        assertNull(ArrayPlaylist.previous());
        assertFalse(ArrayPlaylist.isMarked(0));
    }
}
