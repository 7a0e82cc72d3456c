package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Settings;

import java.util.Date;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.Exportable;
import unnamed.Song;

/**
 * KKTogo 主程式
 */
public class KKTogoApp extends KKMIDlet implements TogoConstants,
  FileSystemListener, Exportable {
  /**
   * 主選單
   */
  private static TogoMenu mainScreen = null;
  /**
   * 同步交互畫面
   */
  private static PlayerController playerController = null;
  /**
   * App 開始啟動的時間
   */
  private static long startTime;
  /**
   * 開機 Logo 畫面
   */
  private static SplashCanvas splash = null;

  /**
   * 顯示主選單並釋放開機畫面，若有警告訊息則一併顯示
   */
  public static void showMainMenu() {
    // The main menu is shown before the splash is released, and any license warning comes last.
    showScreen(mainScreen);
    releaseSplash();
    String warning = LicenseManager.getWarning();
    if (warning != null) {
      loadItem(4, warning);
    }
  }

  /**
   * release開機logo
   */
  private static void releaseSplash() {
    // Clearing the field makes this run at most once; later calls from showMainMenu or initFailed
    // do nothing.
    if (splash != null) {
      splash.finishSplash();
      splash = null;
    }
  }

  /**
   * 建立同步交互畫面
   * @return 同步交互畫面
   */
  private static PlayerController getPlayerController() {
    // Created on first use and then shared by every sync call below.
    if (playerController == null) {
      playerController = new PlayerController();
    }
    return playerController;
  }

  /**
   * 在同步交互畫面中啟動工作執行緒
   * 
   * @param worker
   *            工作執行緒
   */
  protected static void startWorker(Thread worker) {
    switchScreen(true, worker, getPlayerController());    
  }

  /**
   * 顯示同步交互內容畫面
   */
  protected static void showPlayerScreen() {
    KKMIDlet.switchScreen(true, null, getPlayerController());
  }

  protected static void togglePlay() {
    getPlayerController().togglePlay();
  }

  protected static void playPreviousSong() {
    getPlayerController().playPreviousSong();
  }

  protected static void playNextSong() {
    getPlayerController().playNextSong();
  }

  protected static void volumeUp() {
    getPlayerController().volumeUp();
  }

  protected static void volumeDown() {
    getPlayerController().volumeDown();
  }

  /**
   * 交由同步交互畫面處理歌曲序列
   * 
   * @param listIndex
   *            the list's index in its parent list
   * @param songIndex
   *            the index of the song to play first
   * @param songs
   *            歌曲序列
   */
  protected static void playSongs(int listIndex, int songIndex, Song[] songs) {
    getPlayerController().playSongs(listIndex, songIndex, songs);
  }

  /**
   * 取得相對的log時間
   * @return 相對的log時間
   */
  protected static String getLogTimestamp() {
    // Milliseconds since the constructor ran; for example, 1500 ms later this gives "[1500]".
    long relTime = System.currentTimeMillis() - startTime;
    return new StringBuffer().append("[").append(Long.toString(relTime)).append(
        "]").toString();
  }

  /**
   * 建構子
   */
  public KKTogoApp() {
    // Set first so that log timestamps count from construction.
    startTime = System.currentTimeMillis();
    showCanvas(splash = new SplashCanvas());
    mainScreen = new TogoMenu();
    Settings.setSettingScreen(new SettingScreen());
  }

  /**
   * 啟動 KKTogo ，初始化動作稍後在另外一個執行緒(InitThread)執行。
   */
  protected void startApp() {
    // startApp can run again after pauseApp, and by then the splash may already be released, so it
    // is checked for null.
    setScreen(mainScreen);
    if (splash != null) {
      splash.start();
    }
    // If storage fails, the message is skipped when access was denied. The splash is released
    // either way, and initialization does not start.
    if (!TogoFileStorage.initStorage()) {
      if (!TogoFileStorage.isAccessDenied()) {
        loadItem(6, "找不到記憶卡位置，請確認插入記憶卡，再重新開啟。");
      }
      releaseSplash();
    } else {
      // The rest of startup runs on its own thread, so startApp returns without waiting for it.
      InitThread initThread = new InitThread(this);
      initThread.start();
    }
  }

  /**
   * 註冊檔案系統的聽者
   * 
   * @return 註冊成功與否
   */
  private boolean registerFileListener() {
    try {
      // SecurityException must be caught before Exception because it is a subclass of it. Either
      // failure returns false.
      FileSystemRegistry.addFileSystemListener(this);
      return true;
    } catch (SecurityException e) {
      showError("由於拒絕讀取，因此無法讀取內容!");
    } catch (Exception e) {
      showError("<error> setFileSystemListener(): " + e);
    }
    return false;
  }

  /**
   * 暫停 KKTogo 的執行
   */
  protected void pauseApp() {
    TogoPlayer.stop();
  }

  /**
   * 結束 KKTogo ，並將相關資源整理完畢
   */
  protected final void cleanup() {
    // Licenses are saved before sync stops and before the log is closed.
    LicenseManager.saveAll();
    if (playerController != null) {
      playerController.stopAll();
    }
    Date date = new Date();
    StringBuffer buf = new StringBuffer();
    buf.append("==[Log Fin]==[").append(date).append("]==");
    buf.toString();
    TogoFileStorage.closeLog();
  }

  /**
   * 檔案系統根目錄改變
   * 
   * @param eventType
   *            事件型態
   * @param path
   *            檔案路徑
   */
  public void rootChanged(int eventType, String path) {
    // Added roots are ignored. Files are closed before the message is shown.
    if (eventType == ROOT_REMOVED) {
      TogoFileStorage.closeAll();
      loadItem(6,
          "記憶卡已被移除，即將關閉 KKBOXtogo。請重新插入記憶卡，再開啟 KKBOXtogo。");
    }
  }

  /**
   * 初始化 App
   * 
   * @return 初始化成功與否
   */
  static boolean initApp(KKTogoApp app) {
    // Each step runs only if the one before it succeeded. Progress reaches 100 only on full
    // success.
    if (!app.registerFileListener())
      return false;
    Date date = new Date();
    StringBuffer buf = new StringBuffer();
    buf.append("==[Log Beg]==[").append(date).append("]==");
    buf.toString();
    if (!LicenseManager.checkLicense())
      return false;
    mainScreen.loadPlaylist("main.xml");
    SplashCanvas.setProgress(100);
    return true;
  }

  /**
   * 釋放開機畫面
   */
  static void initFailed() {
    releaseSplash();
  }
}
