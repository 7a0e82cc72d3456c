/*
 * Moves the selected row's marquee by the TrackListView scroll step on each tick. It then repaints
 * only that row's rectangle, offset by the menu background origin.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.TimerTask;

/**
 * Holds the selected row's marquee at the start for two ticks (tick 0→1→2). At the right end it
 * pins the offset and holds two more (2→1→0). After that it calls cancelMarquee instead of moving.
 */
final class ScrollTask extends TimerTask {
    private final TrackListView scroller;
    /**
     * Hold counter; it counts up at the start and down at the end.
     */
    private int tick;

    ScrollTask(TrackListView scroller) {
        this.scroller = scroller;
        this.tick = 0;
    }

    public final void run() {
        if (this.scroller.model.isMarqueeRunning()) {
            if ((TrackListView.getMarqueeOffset(this.scroller) == 0) && this.tick < 2) {
                this.tick++;
            } else if (((TrackListView.getMarqueeOffset(this.scroller) + TrackListView.getScrollStep() + TrackListView.getMarqueeWidth()) > TrackListView.getMarquee(this.scroller).getWidth()) && (this.tick > 0)) {
                TrackListView.setMarqueeOffset(this.scroller, TrackListView.getMarquee(this.scroller).getWidth() - TrackListView.getMarqueeWidth());
                this.tick--;
            } else if ((TrackListView.getMarqueeOffset(this.scroller) + TrackListView.getScrollStep() + TrackListView.getMarqueeWidth()) > TrackListView.getMarquee(this.scroller).getWidth()) {
                // The hold at the end is used up, so the marquee is cancelled rather than moved.
                this.scroller.model.cancelMarquee();
            } else {
                TrackListView.advanceMarquee(this.scroller, TrackListView.getScrollStep());
            }
        }

        // The row's position within the visible page; with selected index 7 and top 5 it is the
        // third row, 2, drawn at getListTop plus twice getItemHeight.
        int index = this.scroller.model.getIndex() - this.scroller.model.getTop();
        int localY = TrackListView.getListTop() + index * TrackListView.getItemHeight();
        KKMIDlet.repaintRegion(ToGoMenuScreen.bgX + TrackListView.getItemX(), ToGoMenuScreen.bgY + localY, TrackListView.getItemWidth(), TrackListView.getItemHeight());
    }
}
