package com.tortenia.kkbox.togo;

/**
 * One time-tagged lyrics line. Every instance starts with zero start and end, empty text, and
 * unselected.
 */
public final class LyricLine {
  /**
   * Start time in hundredths of a second
   */
  public int start = 0;
  /**
   * End time in hundredths of a second
   */
  public int end = 0;
  /**
   * 內容字串
   */
  public String text = new String();
  /**
   * 是否選取
   */
  public boolean selected = false;
}
