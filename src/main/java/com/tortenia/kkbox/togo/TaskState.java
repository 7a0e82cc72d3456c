package com.tortenia.kkbox.togo;

/**
 * The parser argument is not kept. Every instance starts with zero index and count, empty text,
 * and unselected.
 */
public final class TaskState {
  /**
   * 索引值
   */
  public int index = 0;
  /**
   * 計數
   */
  public int count = 0;
  /**
   * 內容字串
   */
  public String text = new String();
  /**
   * 是否選取
   */
  public boolean selected = false;
  /**
   * 建構子
   * @param parser
   */
  public TaskState(LyricsParser parser) {
  }
}
