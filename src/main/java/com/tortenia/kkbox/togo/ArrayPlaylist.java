/*
 * Keeps one shared, static play queue and moves through it in list order or in a shuffled order,
 * as the Settings flags choose. songs holds the queue, currentIndex is the playing song's position
 * in it, and shuffleOrder maps shuffle slots to song positions, with shuffleCursor as the current
 * slot. setQueue must run before any other method that reads songs. Every method that moves the
 * current song also asks KKMIDlet to repaint.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Settings;

import java.util.Random;

public final class ArrayPlaylist implements TogoConstants {
    /**
     * Null until setQueue is first given a non-null array.
     */
    private static unnamed.Song[] songs;
    /**
     * -1 means no row is marked; reset() sets it back to -1.
     */
    private static int markedIndex = -1;
    /**
     * -1 means nothing is current, and then previous, advance and current return null.
     */
    private static int currentIndex = -1;
    private static Random random = new Random();
    /**
     * A permutation of 0..songs.length-1: slot k plays songs[shuffleOrder[k]].
     */
    private static int[] shuffleOrder;
    /**
     * Slot in shuffleOrder of the current song; it is only read and written on the shuffle path.
     */
    private static int shuffleCursor;

    /**
     * Rebuilds shuffleOrder as the identity and swaps each slot with a random slot, then starts
     * the cursor at slot 0.
     */
    private static void shuffle() {
        // Reseeding from the clock gives a different order on each shuffle.
        random.setSeed(System.currentTimeMillis());
        shuffleCursor = 0;
        shuffleOrder = new int[songs.length];

        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }

        for (int i = 0; i < shuffleOrder.length; i++) {
            // j can be any slot, including i itself or an earlier slot; with 3 songs, i=0 and j=2
            // first turn {0,1,2} into {2,1,0}.
            int j = Math.abs(random.nextInt()) % shuffleOrder.length;
            int tmp = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = tmp;
        }
    }

    /**
     * Returns null when nothing is current, or when the start is reached and repeat-all is off.
     * Going back past shuffle slot 0 reshuffles first and lands on the last slot of the new order.
     */
    protected static unnamed.Song previous() {
        if (currentIndex < 0) {
            return null;
        } else if (Settings.isRepeatOne()) {
            return current();
        } else if (Settings.isOptionOn()) {
            int prev = shuffleCursor - 1;
            if (prev >= 0) {
                return select(true, prev);
            } else if (Settings.isRepeatAll()) {
                shuffle();
                return select(true, songs.length - 1);
            } else {
                return null;
            }
        } else {
            // List order: step back one position, and wrap to the last song only under repeat-all.
            int prev = currentIndex - 1;
            if (prev >= 0) {
                currentIndex = prev;
                KKMIDlet.repaintScreen();
                return songs[prev];
            } else if (Settings.isRepeatAll()) {
                int last = songs.length - 1;
                currentIndex = last;
                KKMIDlet.repaintScreen();
                return songs[last];
            } else {
                return null;
            }
        }
    }

    /**
     * With commit false the next song is only looked up, and no index, cursor or screen changes,
     * so a caller can see what comes next without moving to it.
     */
    protected static unnamed.Song advance(boolean commit) {
        if (currentIndex < 0) {
            return null;
        } else if (Settings.isRepeatOne()) {
            return current();
        } else if (Settings.isOptionOn()) {
            int next = shuffleCursor + 1;
            if (next < songs.length) {
                return select(commit, next);
            } else if (Settings.isRepeatAll()) {
                // A peek at the wrap returns slot 0 of the current order, while a committed wrap
                // reshuffles first, so the two can name different songs.
                if (commit) {
                    shuffle();
                }

                return select(commit, 0);
            } else {
                return null;
            }
        } else {
            // Example with 3 songs and currentIndex 2: next is 3, which is not below 3, so
            // repeat-all returns songs[0] and null is returned otherwise.
            int next = currentIndex + 1;
            if (next < songs.length) {
                if (commit) {
                    currentIndex = next;
                    KKMIDlet.repaintScreen();
                }

                return songs[next];
            } else if (Settings.isRepeatAll()) {
                if (commit) {
                    currentIndex = 0;
                    KKMIDlet.repaintScreen();
                }

                return songs[0];
            } else {
                return null;
            }
        }
    }

    protected static unnamed.Song next() {
        return advance(true);
    }

    protected static unnamed.Song current() {
        return currentIndex >= 0 ? songs[currentIndex] : null;
    }

    /**
     * Turns a shuffle slot into a song; on commit it moves both the cursor and currentIndex so
     * that both walk modes stay in step.
     */
    private static unnamed.Song select(boolean commit, int cursorValue) {
        int index = shuffleOrder[cursorValue];

        if (commit) {
            shuffleCursor = cursorValue;
            currentIndex = index;
            KKMIDlet.repaintScreen();
        }

        return songs[index];
    }

    protected static void reset() {
        currentIndex = -1;
        markedIndex = -1;
        KKMIDlet.repaintScreen();
    }

    protected static boolean isMarked(int index) {
        return index == markedIndex;
    }

    protected static boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * A null queue is ignored. Passing the array already held keeps markedIndex and only
     * reshuffles and moves currentIndex; a new array also replaces markedIndex. Either way
     * shuffleCursor starts at slot 0 whatever current is.
     */
    protected static void setQueue(int marked, int current, unnamed.Song[] queue) {
        if (queue == null) {
            return;
        }

        if (queue == songs) {
            shuffle();
            currentIndex = current;
            KKMIDlet.repaintScreen();
        } else {
            songs = null;
            songs = queue;
            markedIndex = marked;
            currentIndex = current;
            KKMIDlet.repaintScreen();
            // shuffle must follow the assignment because it sizes shuffleOrder from songs.length.
            shuffle();
        }
    }
}
