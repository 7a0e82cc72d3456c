package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a PNG file: 8-bit RGB without alpha, the pixel data in stored (uncompressed)
 * deflate blocks, since CLDC has no compressor.
 */
public final class PngEncoder {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /** The most bytes a stored deflate block can hold. */
    private static final int BLOCK_SIZE = 65535;

    private PngEncoder() {
    }

    /**
     * Returns the PNG bytes of the image. For a 176 x 220 screen that is about 116 KB.
     */
    public static byte[] encode(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Each row is filter type 0 (none) followed by the red, green and blue bytes.
        byte[] raw = new byte[height * (1 + 3 * width)];
        int[] row = new int[width];
        int p = 0;
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (row[x] >> 16);
                raw[p++] = (byte) (row[x] >> 8);
                raw[p++] = (byte) row[x];
            }
        }

        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8; // bits per sample
        header[9] = 2; // colour type RGB; compression, filter and interlace stay 0

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE, 0, SIGNATURE.length);
        writeChunk(out, new byte[]{'I', 'H', 'D', 'R'}, header);
        writeChunk(out, new byte[]{'I', 'D', 'A', 'T'}, zlibStored(raw));
        writeChunk(out, new byte[]{'I', 'E', 'N', 'D'}, new byte[0]);
        return out.toByteArray();
    }

    /**
     * Wraps data in a zlib stream of stored blocks: header, blocks of at most 65535 bytes each with
     * its length and the length's complement (little-endian), then the Adler-32 of data.
     */
    private static byte[] zlibStored(byte[] data) {
        int blocks = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        byte[] z = new byte[2 + 5 * blocks + data.length + 4];
        int p = 0;
        z[p++] = 0x78; // deflate, 32K window
        z[p++] = 0x01; // no preset dictionary; makes the header a multiple of 31
        int off = 0;
        for (int i = 0; i < blocks; i++) {
            int len = Math.min(BLOCK_SIZE, data.length - off);
            z[p++] = (byte) (i == blocks - 1 ? 1 : 0); // last-block flag, type 00 (stored)
            z[p++] = (byte) len;
            z[p++] = (byte) (len >> 8);
            z[p++] = (byte) ~len;
            z[p++] = (byte) (~len >> 8);
            System.arraycopy(data, off, z, p, len);
            p += len;
            off += len;
        }
        int a = 1;
        int b = 0;
        for (int i = 0; i < data.length; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        putInt(z, p, (b << 16) | a);
        return z;
    }

    /**
     * Writes a chunk: data length, type, data, and the CRC-32 of type and data.
     */
    private static void writeChunk(ByteArrayOutputStream out, byte[] type, byte[] data) {
        byte[] word = new byte[4];
        putInt(word, 0, data.length);
        out.write(word, 0, 4);
        out.write(type, 0, 4);
        out.write(data, 0, data.length);
        int crc = crc32(0xFFFFFFFF, type);
        crc = crc32(crc, data) ^ 0xFFFFFFFF;
        putInt(word, 0, crc);
        out.write(word, 0, 4);
    }

    /**
     * Runs the CRC-32 register crc (polynomial 0xEDB88320, reflected) over bytes.
     */
    private static int crc32(int crc, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Stores value big-endian at buf[off]. */
    private static void putInt(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }
}
