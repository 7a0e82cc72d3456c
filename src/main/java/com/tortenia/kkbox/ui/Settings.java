/*
 * Global settings panel with two option groups, read from the shuffle and repeat label tables.
 * values is an edit buffer, while optionOn and level hold the committed values that the rest of
 * the code reads. startBlink opens the panel and starts a BlinkTask that toggles flag every
 * second. While the panel is active, Screen sends its key releases to handleKey and paint draws it
 * through settingScreen. Select and FIRE commit the buffer and close the panel; back restores the
 * buffer from the committed values and closes it.
 */
package com.tortenia.kkbox.ui;

import com.tortenia.kkbox.togo.SettingScreen;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import unnamed.Exportable;

public final class Settings implements Exportable {
   private static boolean active = false;
   /**
    * Each row lists one group's labels. Keys only pick indices 1 to length-1, so index 0 of a row
    * is never selected.
    */
   private static final String[][] options;
   /**
    * values[0] is 1 for off and 2 for on; values[1] mirrors level. handleKey edits these, and
    * reset copies them back.
    */
   private static int[] values;
   private static int current;
   private static boolean optionOn;
   private static int level;
   private static boolean flag;
   private static boolean blinking;
   private static TimerTask blinkTask;
   private static SettingScreen settingScreen;

   static {
      options = new String[][]{Exportable.SHUFFLE_LABELS, Exportable.REPEAT_LABELS};
      values = new int[options.length];
      setOptionOn(false);
      // Defaults: option off and level 1. The setters keep the buffer and the committed values in
      // step.
      setLevel(1);
   }

   public static void setSettingScreen(SettingScreen screen) {
      settingScreen = screen;
   }

   public static boolean isActive() {
      return active;
   }

   public static boolean isOptionOn() {
      return optionOn;
   }

   public static void setOptionOn(boolean on) {
      optionOn = on;
      values[0] = on ? 2 : 1;
   }

   public static int getLevel() {
      return level;
   }

   public static void setLevel(int lvl) {
      // Levels below 1 are ignored; this method sets no upper bound.
      if (lvl >= 1) {
         level = lvl;
         values[1] = lvl;
      }

   }

   public static boolean isRepeatAll() {
      return level == 2;
   }

   public static boolean isRepeatOne() {
      return level == 3;
   }

   /**
    * Opens the panel. A new blink task starts only when none is blinking, so repeated calls leave
    * one task, which toggles the flag at once and then every second.
    */
   public static void startBlink(boolean value) {
      active = true;
      if (!blinking) {
         stopBlink();
         blinkTask = new BlinkTask();
         Screen.timer.schedule(blinkTask, 0L, 1000L);
         blinking = true;
      }

   }

   public static String getOptionName(int group, int index) {
      return options[group][index];
   }

   public static int getOptionValue(int index) {
      return values[index];
   }

   public static boolean isCurrentOption(int option) {
      return option == current;
   }

   public static int getOptionCount() {
      return options.length;
   }

   /**
    * settingScreen must be set through setSettingScreen before the panel opens, or painting
    * dereferences null.
    */
   public static void paint(Graphics g) {
      if (active) {
         settingScreen.paintSettings(g);
      }
   }

   // Commits the edited values and closes the settings panel
   private static void reset() {
      optionOn = values[0] == 2;
      level = values[1];
      active = false;
      stopBlink();
   }

   public static void handleKey(String keyName, int gameAction) {
      if (Screen.isSelectKey(keyName)) {
         reset();
      } else if (Screen.isBackKey(keyName)) {
         // Back discards the edits by rebuilding the buffer from the committed values.
         values[0] = optionOn ? 2 : 1;
         values[1] = level;
         active = false;
         stopBlink();
      } else {
         switch (gameAction) {
            case 1:
               // UP from the first group wraps to the last, and DOWN from the last wraps to the
               // first.
               int up = current - 1;
               if (up < 0) {
                  current = options.length - 1;
               } else {
                  current = up;
               }
               break;
            case 2:
               // Example for a row of four labels: LEFT from 1 gives 0, which is below 1, so the
               // value wraps to 3.
               int left = values[current] - 1;
               if (left < 1) {
                  values[current] = options[current].length - 1;
               } else {
                  values[current] = left;
               }
               break;
            case 5:
               // Same row: RIGHT from 3 gives 4, which is above 3, so the value wraps to 1.
               int right = values[current] + 1;
               if (right > options[current].length - 1) {
                  values[current] = 1;
               } else {
                  values[current] = right;
               }
               break;
            case 6:
               int down = current + 1;
               if (down > options.length - 1) {
                  current = 0;
               } else {
                  current = down;
               }
               break;
            case 8:
               reset();
         }

      }
   }

   /**
    * Acts only while blinking, so a second call does nothing. The flag keeps whatever value the
    * last toggle left.
    */
   private static void stopBlink() {
      if (blinking && blinkTask != null) {
         blinkTask.cancel();
         blinkTask = null;
         System.gc();
         blinking = false;
      }

   }

   /**
    * BlinkTask uses this package-level pair; isFlagSet exposes the same value to other packages.
    */
   static boolean setFlag(boolean value) {
      flag = value;
      return value;
   }

   static boolean getFlag() {
      return flag;
   }

   public static boolean isFlagSet() {
      return flag;
   }
}
