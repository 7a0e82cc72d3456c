/*
 * Timer task that scrolls PlayerView's title and subtitle images when they are too wide, clears
 * the host's repeating flag once playback has really moved, flashes the light while lyrics show,
 * and repaints. Each line keeps its own pause counter, and the offsets are shared statics on
 * PlayerView.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.TimerTask;

public final class MarqueeTask extends TimerTask {
    private final PlayerView view;
    /**
     * Ticks held at the start or end of the title; a negative value lengthens the next wait at the
     * start.
     */
    private int leftPause;
    /**
     * The same counter for the subtitle line.
     */
    private int rightPause;

    public MarqueeTask(PlayerView view) {
        this.view = view;
        this.leftPause = 0;
        this.rightPause = 0;
    }

    public final void run() {
        if (PlayerView.isTitleTruncated(this.view)) {
            if (PlayerView.getTitleImage() != null) {
                // Where the visible window's right edge would fall after one more step of
                // getTextMargin.
                int trailX = PlayerView.getTitleOffset() + PlayerView.getTextMargin() + PlayerView.getTextWidth();
                // Example with image width 100, text width 60 and step 5: the counter holds offset
                // 0 for two ticks (0 to 2), then the offset moves 5 per tick. At offset 40 the
                // edge is 105, which is over 100, so the offset is pinned at 40 for two ticks (2
                // to 0). Then it jumps back to 0 with the counter at -8, so the next hold at the
                // start lasts ten ticks.
                if ((PlayerView.getTitleOffset() == 0) && (this.leftPause < 2)) {
                    this.leftPause++;
                } else if ((trailX > PlayerView.getTitleImage().getWidth()) && (this.leftPause > 0)) {
                    PlayerView.setTitleOffset(PlayerView.getTitleImage().getWidth() - PlayerView.getTextWidth());
                    this.leftPause--;
                } else if (trailX > PlayerView.getTitleImage().getWidth()) {
                    PlayerView.setTitleOffset(0);
                    this.leftPause = -8;
                } else {
                    PlayerView.addTitleOffset(PlayerView.getTextMargin());
                }
            } else {
                // The first tick with no image renders one and starts at offset 0; scrolling
                // begins on later ticks.
                PlayerView.setTitleOffset(0);
                PlayerView.setTitleImage(PlayerView.renderText(PlayerView.getTitleText(this.view)));
            }
        }

        if (PlayerView.isSecondaryTruncated(this.view)) {
            if (PlayerView.getSubtitleImage() != null) {
                int trailX = PlayerView.getSubtitleOffset() + PlayerView.getTextMargin() + PlayerView.getTextWidth();
                if ((PlayerView.getSubtitleOffset() == 0) && (this.rightPause < 2)) {
                    this.rightPause++;
                } else if ((trailX > PlayerView.getSubtitleImage().getWidth()) && (this.rightPause > 0)) {
                    PlayerView.setSubtitleOffset(PlayerView.getSubtitleImage().getWidth() - PlayerView.getTextWidth());
                    this.rightPause--;
                } else if (trailX > PlayerView.getSubtitleImage().getWidth()) {
                    PlayerView.setSubtitleOffset(0);
                    this.rightPause = -8;
                } else {
                    PlayerView.addSubtitleOffset(PlayerView.getTextMargin());
                }
            } else {
                PlayerView.setSubtitleOffset(0);
                PlayerView.setSubtitleImage(PlayerView.renderText(PlayerView.getSecondaryText(this.view)));
            }
        }

        // The flag is only cleared once loading is done, the view state is 4 and the player
        // reports a changed position.
        if (
                PlayerView.getHost(this.view).isRepeating() &&
                        !PlayerView.isLoading(this.view) &&
                        (PlayerView.getState(this.view) == 4) &&
                        TogoPlayer.hasPositionChanged()
        ) {
            PlayerView.getHost(this.view).setRepeating(false);
        }

        if (PlayerView.isShowingLyrics(this.view)) {
            KKMIDlet.flashLight(500);
        }

        KKMIDlet.repaintScreen();
    }
}
