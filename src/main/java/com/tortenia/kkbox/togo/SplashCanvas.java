/*
 * Shows a splash screen with the logo, version string and a progress bar, then fades it under an
 * overlay of ARGB pixels. All state is static and laid out once by the first instance, so later
 * instances share it. start fills the overlay row with opaque black and schedules an AnimationTask
 * every 20 ms; paint draws nothing until start has run. setProgress and the package accessors let
 * other code drive progress, alpha, the overlay row and the finished flag.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	private static int alpha;
	private static Image splashImage;
	private static int[] fadeRow;
	private static int progress;
	private static boolean started = false;
	private static boolean finished = false;
	private static boolean initialized = false;
	private static Timer timer;
	private static int screenWidth;
	private static int screenHeight;
	private static Font versionFont;
	private static String versionText;
	private static int versionX;
	private static int versionY;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	private static int logoX;
	private static int logoY;
	private static int logoWidth;
	private static int logoHeight;
	private static int pixelRows;

	/**
	 * 初始化開機畫面的版面
	 */
	public SplashCanvas() {
		// Full-screen mode is set before the size is read, so the layout uses the whole display.
		setFullScreenMode(true);
		int w = getWidth();
		int h = getHeight();

		int screenWidth = w;
		if (!initialized) {
			SplashCanvas.screenWidth = screenWidth;
			SplashCanvas.screenHeight = h;

			splashImage = ImageAssets.getImage("splash");
			timer = new Timer();

			// Reading menuFont runs ToGoMenuScreen's static initializer on first use, which loads
			// that class's images as well.
			versionFont = ToGoMenuScreen.menuFont;

			logoWidth = splashImage.getWidth();
			logoHeight = splashImage.getHeight();
			// The overlay is the logo height plus three font heights, which covers the version
			// line (one height) and the bar, which starts two heights below the version line and
			// is half a height tall.
			pixelRows = logoHeight + versionFont.getHeight() * 3;

			logoX = screenWidth / 2 - logoWidth / 2;
			logoY = h / 2 - logoHeight / 2;

			versionText = "v "
					+ KKMIDlet.getProperty("MIDlet-Version");
			versionX = screenWidth / 2
					- versionFont.stringWidth(versionText) / 2;
			versionY = logoY + logoHeight;

			barWidth = logoWidth;
			barHeight = versionFont.getHeight() / 2;

			barX = screenWidth / 2 - barWidth / 2;
			barY = versionY + (versionFont.getHeight() << 1);

			fadeRow = new int[logoWidth];

			initialized = true;
		}
	}

	private static void fillArray(int[] pixels, int value) {
		for (int x = 0; x < pixels.length; x++) {
			pixels[x] = value;
		}
	}

	/**
	 * 設置百分比
	 * 
	 * @param percent
	 */
	public static void setProgress(int percent) {
		progress = percent;
	}

	/**
	 * 結束繪製畫面
	 */
	public final void finishSplash() {
		// Starting here makes sure the timer is running before finished is set.
		if (!started) {
			start();
		}
		finished = true;
	}

	/**
	 * 開始繪製畫面
	 */
	public final void start() {
		int fill;
		alpha = 255;

		started = true;
		// An alpha of 255 in the top byte with all colour bits zero gives opaque black.
		fill = ((alpha << 24));

		fillArray(fadeRow, fill);
		timer.scheduleAtFixedRate(new AnimationTask(this), 0, 20);
	}

	public final void paint(Graphics g) {
		if (!started) {
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(splashImage, logoX, logoY, 0);
		g.setColor(0xD4D4D4);
		g.drawString(versionText, versionX, versionY, 0);
		g.setColor(0x78A0AE);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(0xFFFFFF);

		// For example, barWidth 120 and progress 25 give 30 pixels; round of an int returns the
		// same int.
		int totalWidth = barWidth * progress / 100;
		int drawWidth = ToGoMenuScreen.round(totalWidth);
		g.fillRect(barX, barY, drawWidth, barHeight);

		// fade overlay over the logo, version and progress bar
		if (fadeRow == null) {
		} else {
			// Each pass draws the same one-row fadeRow one row lower with alpha processing, so the
			// whole block from logoY down is covered at the current fill.
			for (int rowY = 0; rowY < pixelRows;) {
				g.drawRGB(fadeRow, 0, logoWidth, logoX, logoY + rowY,
						logoWidth, 1, true);
				rowY++;
			}
		}
	}

	static int adjustAlpha(int amount) {
		return alpha += amount;
	}

	static int getAlpha() {
		return alpha;
	}

	static int[] getFadeRow() {
		return fadeRow;
	}

	static void fillPixels(int[] pixels, int value) {
		fillArray(pixels, value);
	}

	static int getProgress() {
		return progress;
	}

	static boolean isFinished() {
		return finished;
	}

	static boolean resetStarted(boolean value) {
		return started = false;
	}
}
