package com.tortenia.kkbox.ui;

/**
 * Queue task for a timed notice. run shows the lines, waits a second and then advances the queue.
 * Advancing calls execute, which hides the notice again.
 */
final class NoticeTask implements QueuedTask {
   private final String[] lines;
   private final Screen owner;

   NoticeTask(Screen owner, String[] lines) {
      this.owner = owner;
      this.lines = lines;
   }

   public final void execute() {
      Screen.setNoticeVisible(this.owner, false);
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      Screen.setNoticeVisible(this.owner, true);
      Screen.setNoticeLines(this.owner, this.lines);
      KKMIDlet.repaintScreen();

      try {
         // Keep the notice up for a second before moving on
         Thread.sleep(1000L);
         // The notice can also be dismissed early, because a key release while it is visible
         // advances the queue; then this task is no longer the head and the queue is left alone.
         Screen.runNextTask(this);
      } catch (InterruptedException e) {
      }

   }
}
