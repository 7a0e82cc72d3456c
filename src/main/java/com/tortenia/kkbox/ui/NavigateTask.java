package com.tortenia.kkbox.ui;

/**
 * Queue task that shows the split message as a menu popup; execute hides the menu and calls
 * onSelect on its owner, so the owner goes back only once the message has been seen.
 */
final class NavigateTask implements QueuedTask {
   private final String screenName;
   private final Screen owner;

   NavigateTask(Screen owner, String screenName) {
      this.owner = owner;
      this.screenName = screenName;
   }

   public final void execute() {
      Screen.setMenuVisible(this.owner, false);
      this.owner.onSelect();
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      Screen.setMenuItems(this.owner, Screen.getRenderer(this.owner).splitItems(this.screenName));
      Screen.setMenuVisible(this.owner, true);
      KKMIDlet.repaintScreen();
   }
}
