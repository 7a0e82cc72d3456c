package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

/**
 * 關閉檔案存取的 Thread
 */
final class ShutdownThread extends Thread {

  /**
   * 建構子
   * 
   * @param commandHandler
   */
  ShutdownThread(CommandHandler commandHandler) {
  }

  /**
   * 關閉檔案存取並返回上一個畫面。
   */
  public final void run() {
    // Storage is shut down before going back to the previous screen. The handler argument is not
    // used.
    TogoFileStorage.shutdown();
    KKMIDlet.getScreen().returnToComeFrom();
  }
}
