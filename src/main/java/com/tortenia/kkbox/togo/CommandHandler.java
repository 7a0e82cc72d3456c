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
      KKTogoApp.showSyncScreen();
      return true;
    } else if (item.equals(TogoConstants.settingText)) {
      Settings.startBlink(true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * 是否為需要處理的按鍵
   * 
   * @param vKey
   *            操作鍵碼
   * @return 是否需要處理
   */
  public final boolean isHandledKey(int vKey) {
    // Keys 3, 4 and 6 are reported as handled here.
    switch (vKey) {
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
   * 鍵盤處理
   * 
   * @param vKey
   *            操作鍵碼
   * @return 是否已處理
   */
  public boolean handleKey(int vKey) {
    // Keys 6 and 1 quit. Key 4 is consumed with no action. Any other key, including 3, returns
    // false.
    switch (vKey) {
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
  public boolean startLoading() {
    // Shutdown runs on its own thread, so this returns true at once while files close.
    ShutdownThread worker = new ShutdownThread(this);
    worker.start();
    return true;
  }
}
