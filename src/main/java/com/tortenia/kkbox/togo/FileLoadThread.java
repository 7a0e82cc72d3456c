package com.tortenia.kkbox.togo;

import java.io.InputStream;

import unnamed.CommonXmlHandler;
import unnamed.XmlParser;

/**
 * 檔案載入的 Thread
 */
final class FileLoadThread extends Thread {
  /**
   * 目前歌單
   */
  private final TogoListScreen callback;
  /**
   * 檔案位置
   */
  private final String path;

  /**
   * 建構子
   * 
   * @param mainScreen
   *            歌單列表
   * @param path
   *            檔案位置
   */
  FileLoadThread(TogoListScreen mainScreen, String path) {
    callback = mainScreen;
    this.path = path;
  }

  /**
   * 執行檔案載入
   */
  public final void run() {
    InputStream in = TogoFileStorage.openInputFile(path);
    // When the file cannot be opened, loading is ended and nothing is parsed.
    if (in == null) {
      callback.setRepeating(false);
      return;
    }
    XmlParser.parse(in, TogoFileStorage.getPlaylistHandler());
    // Storage is closed before the error check, so it is closed on both paths.
    TogoFileStorage.closeAll();
    // On a parse error, the error is shown, loading ends and the list items are left unchanged.
    if (XmlParser.getStatus() != null) {
      callback.showError(XmlParser.getStatus());
      callback.setRepeating(false);
      return;
    }
    TogoListScreen.setItems(callback, CommonXmlHandler.getItems());
    TogoListScreen.refreshIcons(callback);
    callback.setRepeating(false);
  }
}
