package com.tortenia.kkbox.ui;

/**
 * Queue task that shows the wrapped message as an error popup; execute hides it and calls
 * leave on its owner, so the owner goes back only once the message has been seen.
 */
final class ErrorTask implements QueuedTask {
   private final String message;
   private final Screen owner;

   ErrorTask(Screen owner, String message) {
      this.owner = owner;
      this.message = message;
   }

   public final void execute() {
      Screen.setErrorVisible(this.owner, false);
      this.owner.leave();
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      Screen.setErrorLines(this.owner, Screen.getRenderer(this.owner).wrapText(this.message));
      Screen.setErrorVisible(this.owner, true);
      KKMIDlet.repaintScreen();
   }
}
