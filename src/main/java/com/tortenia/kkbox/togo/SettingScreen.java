package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Settings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 設定畫面
 */
public final class SettingScreen extends ToGoMenuScreen implements
    com.tortenia.kkbox.ui.SecondaryRenderer {
  /**
   * 設定字樣
   */
  private static final Image textSettingImage = ImageAssets
      .getImage("text_setting");
  /**
   * 返回字樣
   */
  private static final Image backTextImage = ImageAssets.getImage("back_text");
  /**
   * 確定字樣
   */
  private static final Image confirmTextImage = ImageAssets
      .getImage("confirm_text");
  /**
   * 字型
   */
  private static final Font font = menuFont;
  /**
   * 是否準備
   */
  private static boolean layoutReady = false;
  /**
   * 選項間距
   */
  private static int rowGap;
  /**
   * 選項左邊界
   */
  private static int leftX;
  /**
   * 選項右邊界
   */
  private static int rightX;
  /**
   * 選項寬度
   */
  private static int itemWidth;
  /**
   * 選項高度
   */
  private static int itemHeight;
  /**
   * 文字間距
   */
  private static int textGap = font.getHeight() / 3;

  /**
   * 字串與陰影
   * 
   * @param gc
   *            繪圖物件
   * @param str
   *            內容字串
   * @param x
   *            最左邊的座標
   * @param y
   *            對下邊的座標
   * @param anchor
   *            錨點
   */
  private static void drawOutlinedString(Graphics gc, String str, int x, int y,
      int anchor) {
    // Draws four diagonal copies one pixel off in the current color. The caller then draws the
    // string on top in another color to make an outline.
    gc.drawString(str, x + 1, y + 1, anchor);
    gc.drawString(str, x + 1, y - 1, anchor);
    gc.drawString(str, x - 1, y + 1, anchor);
    gc.drawString(str, x - 1, y - 1, anchor);
  }

  /**
   * 繪製選項字串
   * 
   * @param gc
   *            繪圖介面
   * @param str
   *            選項字串
   * @param x
   *            開始地標
   * @param y
   *            開始地標
   */
  private static void drawItemText(Graphics gc, String str, int x, int y) {
    // When the flag is clear, a one-pixel shadow is drawn, then white text. x is the right edge.
    if (Settings.isFlagSet()) {
      gc.setColor(70, 70, 70);
    } else {
      gc.setColor(61, 60, 60);
      gc.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.RIGHT);
      gc.setColor(255, 255, 255);
    }
    gc.drawString(str, x, y, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * 設定畫面
   */
  public SettingScreen() {
    super(KKMIDlet.getScreen());
  }

  /**
   * 繪製設定畫面
   * 
   * @param gc
   *            繪圖物件
   */
  public final void paintSettings(Graphics gc) {
    // Computed once and stored in static fields. For example, contentWidth 240 gives rowGap 16 and
    // itemWidth 208. A font height of 18 gives textGap 6 and itemHeight 54.
    if (!layoutReady) {
      rowGap = contentWidth / 15;
      leftX = contentX + rowGap;
      rightX = contentX + contentWidth - rowGap;
      itemWidth = rightX - leftX;
      itemHeight = (font.getHeight() << 1) + textGap * 3;
      layoutReady = true;
    }
    int xLeft, yTop;
    drawBackground(gc);
    xLeft = bgX + bgWidth - iconMargin;
    // The image's right edge sits iconMargin inside the background.
    gc.drawImage(textSettingImage, xLeft, iconY, Graphics.RIGHT | Graphics.VCENTER);

    gc.setFont(font);

    int count = Settings.getOptionCount();
    int menuRowTop = textY + rowGap;
    int i = 0;
    while (i < count) {
      xLeft = leftX;
      yTop = menuRowTop;

      if (Settings.isCurrentOption(i)) {
        gc.setColor(51, 140, 182);
        gc.fillRect(xLeft, yTop, itemWidth, itemHeight);
        int indLeft, indRight, indTop;
        indTop = yTop + itemHeight / 2;
        gc.setColor(79, 77, 77);
        indLeft = leftX + (padding << 1);
        indRight = rightX - (padding << 1);
        gc.drawLine(indLeft + 1, indTop + 1, indRight + 1, indTop + 1);
        gc.setColor(255, 255, 255);
        gc.drawLine(indLeft, indTop, indRight, indTop);
      }

      xLeft = leftX;
      yTop = menuRowTop;
      gc.setColor(96, 113, 122);
      gc.drawRect(xLeft, yTop, itemWidth, itemHeight);

      // The steps down a row add up to 2*fontHeight + 3*textGap, which is itemHeight, plus rowGap.
      // Changing one step without the others makes rows overlap their boxes.
      menuRowTop += textGap;

      int itemRowTop = menuRowTop;
      int index = i;

      String item = Settings.getOptionName(index, 0);
      int labelLeft = leftX + (padding << 2);

      if (Settings.isCurrentOption(index)) {
        gc.setColor(79, 77, 77);
        drawOutlinedString(gc, item, labelLeft, itemRowTop, Graphics.TOP | Graphics.LEFT);
        gc.setColor(255, 255, 255);
      } else {
        gc.setColor(61, 60, 60);
      }
      gc.drawString(item, labelLeft, itemRowTop, Graphics.TOP | Graphics.LEFT);
      menuRowTop += textGap;
      menuRowTop += font.getHeight();

      int valueRowTop = menuRowTop;
      int valueIndex = i;
      gc.setColor(255, 0, 0);
      int value = Settings.getOptionValue(valueIndex);
      gc.setFont(font);
      String valueStr = Settings.getOptionName(valueIndex, value);
      int valueRight = rightX - padding;

      // Drawn right to left, with " > " first, then the value, then " < ". Example: right edge
      // 200, a 12-pixel arrow and a 30-pixel value put the value's right edge at 188 and the " < "
      // right edge at 158.
      if (Settings.isCurrentOption(valueIndex)) {
        drawItemText(gc, " > ", valueRight, valueRowTop);
        valueRight -= font.stringWidth(" > ");
        gc.setColor(255, 128, 0);
        drawOutlinedString(gc, valueStr, valueRight, valueRowTop, Graphics.TOP | Graphics.RIGHT);
        gc.setColor(255, 255, 255);
        gc.drawString(valueStr, valueRight, valueRowTop, Graphics.TOP | Graphics.RIGHT);
        valueRight -= font.stringWidth(valueStr);
        drawItemText(gc, " < ", valueRight, valueRowTop);
      } else {
        gc.setColor(61, 60, 60);
        gc.drawString(valueStr, valueRight, valueRowTop, Graphics.TOP | Graphics.RIGHT);
      }

      menuRowTop += font.getHeight();
      menuRowTop += textGap;
      menuRowTop += rowGap;
      i++;
    }

    xLeft = bgX + buttonMargin;
    yTop = buttonY;
    gc.drawImage(confirmTextImage, xLeft, yTop, Graphics.LEFT | Graphics.VCENTER);

    xLeft = bgX + bgWidth - buttonMargin;
    yTop = buttonY;
    gc.drawImage(backTextImage, xLeft, yTop, Graphics.RIGHT | Graphics.VCENTER);
  }
}
