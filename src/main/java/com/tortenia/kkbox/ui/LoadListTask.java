package com.tortenia.kkbox.ui;

/**
 * Queue task for a timed overlay. run shows the items, waits a second and then advances the queue.
 * Advancing calls execute, which hides the overlay again.
 */
final class LoadListTask implements QueuedTask {
   private final String[] items;
   private final Screen owner;

   LoadListTask(Screen owner, String[] items) {
      this.owner = owner;
      this.items = items;
   }

   public final void execute() {
      Screen.setOverlayVisible(this.owner, false);
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      Screen.setOverlayVisible(this.owner, true);
      Screen.setOverlayItems(this.owner, this.items);
      KKMIDlet.repaintScreen();

      try {
         // Keep the overlay up for a second before moving on
         Thread.sleep(1000L);
         // The overlay can also be dismissed early, because a key release while it is visible
         // advances the queue; then this task is no longer the head and the queue is left alone.
         Screen.runNextTask(this);
      } catch (InterruptedException e) {
      }

   }
}
