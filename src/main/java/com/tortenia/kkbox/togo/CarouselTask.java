/*
 * Timer task that steps the owner screen's connect-icon frame through the getConnectIcons array in
 * a loop, repainting on each tick.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.TimerTask;

final class CarouselTask extends TimerTask {
    private final ToGoMenuScreen owner;

    CarouselTask(ToGoMenuScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        int maxFrame = ToGoMenuScreen.getConnectIcons().length - 1;
        // The frame wraps after the last icon: with 4 icons it runs 0, 1, 2, 3, 0.
        ToGoMenuScreen.setIconFrame(this.owner, ToGoMenuScreen.getIconFrame(this.owner) < maxFrame ? ToGoMenuScreen.getIconFrame(this.owner) + 1 : 0);
        KKMIDlet.repaintScreen();
    }
}
