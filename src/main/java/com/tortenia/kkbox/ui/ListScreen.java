/*
 * Scrolling list screen that keeps a six-row window over an array of labels and draws it through a
 * TrackListView, which also serves as the screen's renderer. setItems stores the labels with their
 * shortened forms and resets the window. Up and down presses and repeats move the selection with
 * wraparound. When the selected label was shortened, a scroll task on the shared timer animates
 * it; that task is cancelled before every selection change and when the screen pauses.
 */
package com.tortenia.kkbox.ui;

import com.tortenia.kkbox.togo.TrackListView;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListScreen extends Screen {
   private TrackListView dataSource;
   private int index;
   private int top;
   private int bottom;
   private String[] labels;
   private String[] trimmed;
   private TimerTask marqueeTask;
   private boolean marqueeRunning;

   /**
    * Must run before setItems, because trimming, icons and the marquee all call into the data
    * source.
    */
   protected final void setDataSource(TrackListView dataSource) {
      this.dataSource = dataSource;
      super.setRenderer(this.dataSource);
   }

   /**
    * trimmed holds the trimmed form of each label. A null array throws inside the try; the
    * exception is swallowed and the selection window is left unchanged.
    */
   protected final void setItems(String[] labels) {
      this.cancelMarquee();
      this.labels = labels;

      try {
         this.trimmed = new String[this.labels.length];

         for(int i = 0; i < this.labels.length; ++i) {
            this.trimmed[i] = this.dataSource.trimText(this.labels[i]);
         }
      } catch (NullPointerException e) {
      }

      // Example: 4 labels give top 0 and bottom 3, and 20 labels give bottom 5. An empty array
      // gives bottom -1, and isEmpty then treats the list as empty.
      if (this.labels != null) {
         this.index = 0;
         this.top = this.index;
         // At most six rows are visible at once
         this.bottom = this.labels != null && this.labels.length < 6 ? this.labels.length - 1 : 5;
      }

      this.updateSelection();
   }

   /**
    * The window indices keep their old values. isEmpty now reports true, so painting shows the
    * empty state and moves do nothing.
    */
   protected final void clearItems() {
      if (this.labels != null) {
         this.labels = null;
      }

      if (this.trimmed != null) {
         this.trimmed = null;
      }

      KKMIDlet.repaintScreen();
   }

   protected final boolean isEmpty() {
      return this.labels == null || this.labels.length == 0 || this.trimmed == null;
   }

   public final boolean isMarqueeRunning() {
      return this.marqueeRunning;
   }

   public final int getIndex() {
      return this.index;
   }

   public final int getTop() {
      return this.top;
   }

   public final int getBottom() {
      return this.bottom;
   }

   protected final void setIcons(Image first, Image second) {
      this.dataSource.setIcons(first, second);
   }

   /**
    * None of the list is drawn while the screen is loading; Screen.paint still draws the loading
    * overlay afterwards.
    */
   protected final void paintContent(Graphics g) {
      if (this.isRepeating()) {
         return;
      }
      if (isEmpty()) {
         dataSource.drawEmpty(g);
      } else {
         dataSource.drawList(g, trimmed);
         dataSource.drawScrollBar(g, labels.length);
      }

   }

   /**
    * Moves the six-row window only as far as needed to contain n. Example: window 0..5 and n 9
    * give bottom 9 and top 4; n 2 with window 4..9 gives top 2 and bottom 7.
    */
   private void setIndexClamped(int n) {
      this.index = n;
      if (this.index < this.top) {
         this.top = this.index;
         this.bottom = this.top + 5;
      } else if (this.index > this.bottom) {
         this.bottom = this.index;
         this.top = this.bottom - 5;
      }

   }

   /**
    * Wraps at both ends: with 10 labels, -1 from index 0 selects 9, and +1 from 9 selects 0.
    */
   private void moveBy(int delta) {
      if (!this.isEmpty()) {
         this.cancelMarquee();
         int last = this.labels.length - 1;
         int desired = this.index + delta;
         if (desired < 0) {
            this.setIndexClamped(last);
         } else if (desired > last) {
            this.setIndexClamped(0);
         } else {
            this.setIndexClamped(desired);
         }

         this.updateSelection();
      }
   }

   protected final void onUpRepeated() {
      this.moveBy(-1);
   }

   protected final void onDownRepeated() {
      this.moveBy(1);
   }

   protected final void onUp() {
      this.moveBy(-1);
   }

   protected final void onDown() {
      this.moveBy(1);
   }

   private void updateSelection() {
      this.marqueeRunning = false;
      // Start a marquee when the selected label had to be shortened
      if (!this.isEmpty() && this.index < this.trimmed.length) {
         String clipped = this.trimmed[this.index];
         String full = this.labels[this.index];
         if (!clipped.equals(full)) {
            this.marqueeRunning = true;
            this.dataSource.makeMarquee(full);
         }
      }

      // The scroll task starts at once and repeats every 300 ms on the timer shared by all
      // screens.
      if (this.marqueeRunning) {
         this.marqueeTask = this.dataSource.createScrollTask();
         Screen.timer.schedule(this.marqueeTask, 0L, 300L);
      }
   }

   /**
    * Every caller of updateSelection in this class cancels first, so a new scroll task is never
    * scheduled while this list's previous one is running.
    */
   public final void cancelMarquee() {
      if (this.marqueeTask != null) {
         this.marqueeTask.cancel();
         this.marqueeRunning = false;
      }

   }

   /**
    * switchScreen calls this when the list becomes active, which restarts the marquee for the item
    * still selected.
    */
   protected final void onResume() {
      this.cancelMarquee();
      this.updateSelection();
   }

   protected final void onPause() {
      this.cancelMarquee();
   }
}
