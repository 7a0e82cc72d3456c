/*
 * Timer task that fades the splash screen, then waits for loading to finish before switching to
 * the main menu, repainting the host canvas on every tick until that switch.
 */
package com.tortenia.kkbox.togo;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class AnimationTask extends TimerTask {

    private final SplashCanvas host;
    private int remainingSteps;
    private boolean stepUp;

    AnimationTask(SplashCanvas host) {
        this.host       = host;
        this.remainingSteps  = -5;
        this.stepUp = false;
    }

    public final void run() {
        if (!stepUp) {
            SplashCanvas.adjustAlpha(remainingSteps);

            // The alpha goes into the top byte with all colour bits zero; an alpha of 5 gives
            // 0x05000000.
            int i = SplashCanvas.getAlpha() << 24;
            SplashCanvas.fillPixels(SplashCanvas.getFadeRow(), i);
            if (SplashCanvas.getAlpha() == 0) {
                // Once alpha reaches 0 the step's sign flips, and the same tick already runs the
                // completion check below.
                remainingSteps = -remainingSteps;
                stepUp = true;
            }
        }
        if (stepUp) {
            if (SplashCanvas.getProgress() == 100 || SplashCanvas.isFinished()) {
                KKTogoApp.showMainMenu();
                cancel();
                SplashCanvas.resetStarted(false);
                return;
            }
        }
        ((Canvas)host).repaint();
    }
}
