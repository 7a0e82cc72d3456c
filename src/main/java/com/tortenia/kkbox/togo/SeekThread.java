package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

/**
 * 快速搜尋的 Thread
 */
final class SeekThread extends Thread {
  /**
   * 播放器控制
   */
  private final PlayerController screen;
  /**
   * 時間區間
   */
  private final long timestamp;

  /**
   * 建構子
   * 
   * @param screen
   *            播放器控制
   * @param timestamp
   *            搜尋的時間位移
   */
  SeekThread(PlayerController screen, long timestamp) {
    this.screen = screen;
    this.timestamp = timestamp;
  }

  /**
   *  執行快速搜尋
   */
  public final void run() {
    // If the seek fails, no button is shown and no repaint is done.
    if (!TogoPlayer.seekBy(timestamp)) {
      return;
    } else {
      // A positive offset shows fast-next. Zero or a negative offset shows fast-prev.
      if (timestamp > 0L) {
        PlayerView.showFastNextButton();
      } else {
        PlayerView.showFastPrevButton();
      }
      KKMIDlet.repaintScreen();
      return;
    }
  }
}
