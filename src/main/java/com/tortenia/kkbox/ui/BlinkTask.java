/*
 * Timer task that flips the settings blink flag and repaints.
 */
package com.tortenia.kkbox.ui;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
   public final void run() {
      Settings.setFlag(!Settings.getFlag());
      KKMIDlet.repaintScreen();
   }
}
