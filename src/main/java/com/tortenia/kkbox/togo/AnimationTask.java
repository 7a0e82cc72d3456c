package com.tortenia.kkbox.togo;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Fades by lowering alpha 5 per tick until it reaches 0. It then waits for progress 100 or finish
 * before exiting the app.
 */
final class AnimationTask extends TimerTask {

    private final AnimationHost host;
    private int remainingSteps;
    private boolean stepUp;

    AnimationTask(AnimationHost host) {
        this.host       = host;
        this.remainingSteps  = -5;
        this.stepUp = false;
    }

    public final void run() {
        if (!stepUp) {
            AnimationHost.adjustAlpha(remainingSteps);

            // Alpha goes into the top byte of an ARGB pixel with zero RGB, giving black at that
            // opacity.
            int i = AnimationHost.getAlpha() << 24;
            AnimationHost.fillPixels(AnimationHost.getPixels(), i);
            if (AnimationHost.getAlpha() == 0) {
                remainingSteps = -remainingSteps;
                stepUp = true;
            }
        }
        if (stepUp) {
            if (AnimationHost.getProgress() == 100 || AnimationHost.isFinished()) {
                KKTogoApp.exitApp();
                cancel();
                AnimationHost.resetStarted(false);
                return;
            }
        }
        ((Canvas)host).repaint();
    }
}
