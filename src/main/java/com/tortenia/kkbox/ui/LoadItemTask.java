package com.tortenia.kkbox.ui;

/**
 * Queue task for a list popup at a given index. Repeating stops before the list appears, and
 * execute hides the list when the queue moves on.
 */
final class LoadItemTask implements QueuedTask {
   private final int index;
   private final String[] items;
   private final Screen owner;

   LoadItemTask(Screen owner, int index, String[] items) {
      this.owner = owner;
      this.index = index;
      this.items = items;
   }

   public final void execute() {
      Screen.setListActive(this.owner, false);
      KKMIDlet.repaintScreen();
   }

   public final void run() {
      this.owner.setRepeating(false);
      Screen.setListIndex(this.owner, this.index);
      Screen.setListItems(this.owner, this.items);
      Screen.setListActive(this.owner, true);
      KKMIDlet.repaintScreen();
   }
}
