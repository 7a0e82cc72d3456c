package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * PngEncoder output decodes to the same pixels with the JDK's PNG reader.
 */
class PngEncoderTest {

    /** An image whose pixels are computed, so no emulated device is needed. */
    private static final class PatternImage extends Image {
        private final int width;
        private final int height;

        PatternImage(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        static int pixel(int x, int y) {
            return 0xFF000000 | (x * 7 & 0xFF) << 16 | (y * 3 & 0xFF) << 8 | ((x ^ y) & 0xFF);
        }

        public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    rgb[offset + j * scanlength + i] = pixel(x + i, y + j);
                }
            }
        }
    }

    @Test
    void decodesToTheSamePixels() throws Exception {
        // 240 x 320 gives more than one stored deflate block.
        PatternImage image = new PatternImage(240, 320);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(image)));
        assertEquals(240, png.getWidth());
        assertEquals(320, png.getHeight());
        for (int y = 0; y < 320; y += 7) {
            for (int x = 0; x < 240; x += 5) {
                assertEquals(PatternImage.pixel(x, y), png.getRGB(x, y));
            }
        }
    }
}
