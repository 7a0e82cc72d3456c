package com.tortenia.kkbox.ui;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and state callbacks for a Screen. paint calls the draw methods in a fixed order, chrome
 * first and popups last. wrapText turns text into popup lines.
 */
public interface Renderer {
   void drawMessage(Graphics g, int messageId, String[] lines);

   void drawNotice(Graphics g, String[] lines);

   void drawError(Graphics g, String[] lines);

   void drawBackground(Graphics g);

   void drawTitle(Graphics g);

   void drawStatus(Graphics g);

   void drawSoftKeys(Graphics g);

   void drawCursor(Graphics g);

   void drawOptionMenu(Graphics g);

   void drawLoading(Graphics g);

   Image getSelectedOption();

   void moveOption(int delta);

   void resetOptions();

   boolean hasOptions();

   void setTitleIcon(Image image);

   void setText(String text);

   void setSoftKeys(Image left, Image right);

   void setOptions(Image[] images);

   String[] wrapText(String text);

   TimerTask createLoadingTask();
}
