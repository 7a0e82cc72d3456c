package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Settings;

import javax.microedition.lcdui.Image;

/**
 * KKTogo 指令操作
 */
public class CommandHandler implements TogoConstants {

  /**
   * 處理 KKTogo 的圖檔
   * 
   * @param item
   *            所選擇的圖片
   * @return action 是否被處理
   */
  public boolean handleImageAction(Image item) {
    // item must not be null. Only these two constant images are handled.
    if (item.equals(TogoConstants.infoText)) {
      KKTogoApp.showPlayerScreen();
      return true;
    } else if (item.equals(TogoConstants.settingText)) {
      Settings.startBlink(true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Whether the message popup with this id takes only a confirm (FIRE).
   * 
   * @param messageId
   *            the id the message was shown with
   * @return 是否只能確定
   */
  public final boolean isConfirmOnly(int messageId) {
    // Messages 3, 4 and 6 take only a confirm.
    switch (messageId) {
    case 4:
      return true;

    case 6:
      return true;

    case 3:
      return true;
    }
    return false;
  }

  /**
   * Acts on a confirmed message popup.
   * 
   * @param messageId
   *            the id the message was shown with
   * @return 是否已處理
   */
  public boolean handleMessage(int messageId) {
    // Messages 6 and 1 quit. Message 4 is consumed with no action. Any other id, including 3,
    // returns false.
    switch (messageId) {
    case 6:
    case 1:
      KKMIDlet.quit(true);
      return true;

    case 4:
      return true;
    }

    return false;
  }

  /**
   * 在背景執行緒中關閉檔案存取並返回上一個畫面。
   * 
   * @return 永遠為 true
   */
  public boolean leave() {
    // Shutdown runs on its own thread, so this returns true at once while files close.
    ShutdownThread worker = new ShutdownThread(this);
    worker.start();
    return true;
  }
}
