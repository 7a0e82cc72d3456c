/*
 * Saves the current screen as a PNG. It paints the screen into a screen-sized image, encodes it
 * with PngEncoder and writes it to a file named from the current time in milliseconds.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import unnamed.PngEncoder;

final class ScreenshotThread extends Thread {

	public final void run() {
		Image img = Image.createImage(
				ToGoMenuScreen.screenWidth, ToGoMenuScreen.screenHeight);
		
		KKMIDlet.getScreen().paint(img.getGraphics());
		
		String fn;
		OutputStream os;
		// If no file opens, nothing is encoded; once open, the stream is closed in finally and a
		// write failure is logged.
		if ((os = TogoFileStorage.openOutputFile(fn = "kkbox_"
				+ System.currentTimeMillis() + ".png")) == null)
			return;

		byte b[] = PngEncoder.encode(img);
		try {
			os.write(b);
		} catch (IOException e) {
			TogoFileStorage.log(1,
					"<error> printScreen(" + fn + "): " + e);
			return;
		} finally {
			TogoFileStorage.closeAll();
		}
		// This message appears only when the image was written.
		KKMIDlet.showNotice("完成螢幕截取");
	}
}
