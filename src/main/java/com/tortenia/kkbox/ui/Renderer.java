package com.tortenia.kkbox.ui;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and state callbacks for a Screen. paint calls the draw methods in a fixed order, chrome
 * first and popups last. splitItems turns text into popup lines.
 */
public interface Renderer {
   void drawList(Graphics g, int cursor, String[] items);

   void drawMenu(Graphics g, String[] options);

   void drawOverlay(Graphics g, String[] lines);

   void drawBackground(Graphics g);

   void drawTitle(Graphics g);

   void drawStatus(Graphics g);

   void drawHud(Graphics g);

   void drawCursor(Graphics g);

   void drawBorder(Graphics g);

   void drawFooter(Graphics g);

   Image captureImage();

   void setBrightness(int delta);

   void clearState();

   boolean hasPending();

   void setImage(Image image);

   void setText(String text);

   void setImages(Image left, Image right);

   void setFrames(Image[] images);

   String[] splitItems(String text);

   TimerTask createTimerTask();
}
