package com.tortenia.kkbox.ui;

/**
 * Queue task that shows the split message as a menu popup and calls onSelect on its owner; execute
 * hides the menu.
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
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      Screen.setMenuVisible(this.owner, true);
      Screen.setMenuItems(this.owner, Screen.getRenderer(this.owner).splitItems(this.screenName));
      this.owner.onSelect();
      KKMIDlet.repaintScreen();
   }
}
