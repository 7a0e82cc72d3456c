/*
 * Popup task: run shows it on its own thread; execute runs as the queue moves past it.
 */
package com.tortenia.kkbox.ui;

interface QueuedTask extends Runnable {
   void execute();
}
