package com.tortenia.kkbox.ui;

/**
 * Queue task for a message popup with its id. Repeating stops before the message appears, and
 * execute hides the message when the queue moves on.
 */
final class LoadItemTask implements QueuedTask {
   private final int messageId;
   private final String[] lines;
   private final Screen owner;

   LoadItemTask(Screen owner, int messageId, String[] lines) {
      this.owner = owner;
      this.messageId = messageId;
      this.lines = lines;
   }

   public final void execute() {
      Screen.setMessageVisible(this.owner, false);
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      this.owner.setRepeating(false);
      Screen.setMessageId(this.owner, this.messageId);
      Screen.setMessageLines(this.owner, this.lines);
      Screen.setMessageVisible(this.owner, true);
      KKMIDlet.repaintScreen();
   }
}
