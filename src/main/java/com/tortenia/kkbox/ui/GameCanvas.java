/*
 * Full-screen canvas that passes painting and key press, release and repeat events to whichever
 * Screen KKMIDlet holds as active. While no screen is set, every event is dropped.
 */
package com.tortenia.kkbox.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
   public GameCanvas(KKMIDlet midlet) {
      // Full-screen mode hides the system title and command bar, so getWidth and getHeight report
      // the area the screens draw into.
      super.setFullScreenMode(true);
   }

   protected final void paint(Graphics g) {
      if (KKMIDlet.getActiveScreen() != null) {
         KKMIDlet.getActiveScreen().paint(g);
      }

   }

   protected final void keyPressed(int keyCode) {
      if (KKMIDlet.getActiveScreen() != null) {
         KKMIDlet.getActiveScreen().onKeyPressed(keyCode);
      }

   }

   protected final void keyReleased(int keyCode) {
      if (KKMIDlet.getActiveScreen() != null) {
         KKMIDlet.getActiveScreen().onKeyReleased(keyCode);
      }

   }

   protected final void keyRepeated(int keyCode) {
      if (KKMIDlet.getActiveScreen() != null) {
         KKMIDlet.getActiveScreen().onKeyRepeated(keyCode);
      }

   }
}
