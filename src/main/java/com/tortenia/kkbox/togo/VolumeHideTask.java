package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.TimerTask;

/**
 * 隱藏音量顯示的計時工作
 */
final class VolumeHideTask extends TimerTask {
  /**
   * 決定顯示音量與否
   */
  private final PlayerController owner;

  /**
   * 建構子
   * 
   * @param owner
   *            要顯示的物件
   */
  VolumeHideTask(PlayerController owner) {
    this.owner = owner;
  }

  /**
   * 執行→設定暫停顯示音量的圖案，更新螢幕資訊。
   */
  public final void run() {
    // Runs on the Timer thread. It hides the volume indicator and then repaints.
    PlayerController.getView(owner).setVolumeVisible(false);
    KKMIDlet.repaintScreen();
  }
}
