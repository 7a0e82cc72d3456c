package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;

/**
 * Job 6, Screenshot. Behind the licence check: the test starts the real MIDlet, lets the check
 * refuse and then gives what a passed check leaves (Phone.behindTheCheck: the session key by
 * reflection, no refusal popup, main.xml loaded as initApp loads it).
 */
class ScreenshotTest {

    static final String[] CARD = {
        "main.xml", "<Playlist><Title>Main</Title><List><Name>Jazz</Name><File>jazz</File></List>"
            + "<List><Name>Rock</Name><File>rock</File></List></Playlist>",
    };

    /**
     * Key 0 on the main list writes a PNG to the storage folder and says it is done; the file
     * reads back as the screen: its size and its pixels.
     */
    @Test
    void keyZeroWritesThePictureOfTheScreen() throws Exception {
        TogoMenu main = Phone.behindTheCheck(CARD);
        Phone.key(48);
        assertEquals("\u5B8C\u6210\u87A2\u5E55\u622A\u53D6", Phone.popup());
        File[] shots = Phone.file("").listFiles();
        File shot = null;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].getName().startsWith("kkbox_") && shots[i].getName().endsWith(".png")) {
                assertEquals(null, shot, "one screenshot");
                shot = shots[i];
            }
        }
        assertNotNull(shot, "no screenshot in the storage folder");
        BufferedImage png = ImageIO.read(shot);
        int width = KKMIDlet.getScreenWidth();
        int height = KKMIDlet.getScreenHeight();
        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());

        // Once the overlay has gone, the screen paints as the picture shows it.
        long end = System.currentTimeMillis() + 3000;
        while (Boolean.TRUE.equals(Phone.field(Screen.class, main, "noticeVisible"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Image screen = Image.createImage(width, height);
        main.paint(screen.getGraphics());
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                assertEquals(pixels[y * width + x] & 0xFFFFFF, png.getRGB(x, y) & 0xFFFFFF, "pixel " + x + "," + y);
            }
        }
    }
}
