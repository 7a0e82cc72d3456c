/*
 * Application entry point whose one instance publishes the Display, a shared GameCanvas and itself
 * through static fields, so any code can switch screens, raise popups, repaint or read keys
 * without holding a reference. The active Screen is a single static slot: showScreen and setScreen
 * fill it, GameCanvas reads it for painting and input, and switchScreen adds come-from linking
 * plus pause and resume calls. Popup requests go to the active screen's queue, with a system Alert
 * used when no screen is set.
 */
package com.tortenia.kkbox.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Exportable;

public abstract class KKMIDlet extends MIDlet implements Exportable {
   private static Display display;
   private static GameCanvas canvas;
   private static KKMIDlet instance;
   private static Screen screen;

   /**
    * Every static helper below relies on these assignments, so a KKMIDlet must be constructed
    * before any of them is called; before that they dereference null fields.
    */
   public KKMIDlet() {
      display = Display.getDisplay(this);
      canvas = new GameCanvas(this);
      instance = this;
   }

   protected final void destroyApp(boolean canceled) {
      this.cleanup();
      this.notifyDestroyed();
   }

   private static void showAlert(String title, String text) {
      Alert alert = new Alert(title, text, null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
   }

   public static void showCanvas(Canvas canvas) {
      if (canvas != null) {
         display.setCurrent(canvas);
      }

   }

   /**
    * A null screen is ignored. When an Alert or another displayable is current, the canvas is made
    * current again before the repaint request.
    */
   public static void showScreen(Screen screen) {
      if (screen != null) {
         KKMIDlet.screen = screen;
         if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
         }

         canvas.repaint();
      }

   }

   /**
    * Changes only the slot, with no display switch and no repaint, so the new screen appears on
    * the next paint.
    */
   public static void setScreen(Screen screen) {
      KKMIDlet.screen = screen;
   }

   /**
    * With forward true, moving to the screen recorded as the current one's come-from goes back
    * instead of stacking another level. Order: show the new screen, pause the old one, resume the
    * new one, then start the optional thread.
    */
   public static void switchScreen(boolean forward, Thread thread, Screen nextScreen) {
      // nextScreen must not be null, since onResume is called on it unconditionally. previous is
      // read before showScreen replaces the slot, so the old screen is the one paused.
      Screen previous = screen;
      if (forward) {
         // Going back to the screen we came from instead of stacking a new one
         if (previous != null && previous.isComeFrom(nextScreen)) {
            // returnToComeFrom re-enters this method with forward false, so the chain does not
            // grow; that nested call also pauses previous and resumes nextScreen before the steps
            // below run.
            previous.returnToComeFrom();
         } else {
            nextScreen.setComeFrom(previous);
            showScreen(nextScreen);
         }
      } else {
         showScreen(nextScreen);
      }

      if (previous != null) {
         previous.onPause();
      }

      nextScreen.onResume();
      if (thread != null) {
         thread.start();
      }

   }

   public static boolean checkScreen() {
      if (screen == null) {
         showAlert("KKBOX", "curCanvas 目前尚未被設定");
         return false;
      } else {
         return true;
      }
   }

   public static Screen getScreen() {
      return screen;
   }

   /**
    * With no screen, checkScreen's own alert is replaced at once by the error alert, because both
    * go through Display.setCurrent.
    */
   public static void showError(String message) {
      if (checkScreen()) {
         screen.showError(message);
      } else {
         showAlert("KKBOX 錯誤", message);
      }

   }

   /**
    * Without a screen, the notice is dropped after the missing-screen alert.
    */
   public static void showNotice(String text) {
      if (checkScreen()) {
         screen.showNotice(text);
      }

   }

   public static void loadItem(int id, String text) {
      if (checkScreen()) {
         screen.loadItem(id, text);
      }

   }

   protected abstract void cleanup();

   public static void flashLight(int durationMs) {
      display.flashBacklight(durationMs);
   }

   /**
    * Returns the MIDP checkPermission result: 1 allowed, 0 denied, -1 not yet determined.
    */
   public static int hasPermission(String permission) {
      return instance.checkPermission(permission);
   }

   public static String getProperty(String key) {
      return instance.getAppProperty(key);
   }

   /**
    * Runs the subclass cleanup and then ends the MIDlet through destroyApp.
    */
   public static void quit(boolean unconditional) {
      instance.destroyApp(true);
   }

   public static void repaintScreen() {
      canvas.repaint();
   }

   public static void repaintRegion(int x, int y, int width, int height) {
      canvas.repaint(x, y, width, height);
   }

   public static String keyName(int keyCode) {
      return canvas.getKeyName(keyCode);
   }

   public static int gameAction(int keyCode) {
      return canvas.getGameAction(keyCode);
   }

   public static int getScreenWidth() {
      return canvas.getWidth();
   }

   public static int getScreenHeight() {
      return canvas.getHeight();
   }

   static Screen getActiveScreen() {
      return screen;
   }
}
