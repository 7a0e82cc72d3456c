package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A file written through TogoFileStorage.openWriter with a key reads back through openInput with
 * that key, and not with another, as LicenseManager writes and reads its files.
 */
class TogoFileStorageKeyTest {

    @BeforeAll
    static void startPhone() throws Exception {
        Phone.start(true);
    }

    private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    /** As writeConfigXml: a 23-byte key, no counting. */
    @Test
    void configStyleFileReadsBackOnlyWithItsKey() throws IOException {
        roundTrip("keytest.cfg", "0123456789abcdefghijklm".getBytes("US-ASCII"),
                "0123456789abcdefghijklx".getBytes("US-ASCII"), false);
    }

    /** As saveLicense: a 24-byte key, counting, then padLog fills the text to 131072 bytes. */
    @Test
    void paddedFileReadsBackOnlyWithItsKey() throws IOException {
        roundTrip("keytest.dat", "ABCDEFGHIJKLMNOPQRSTUVWX".getBytes("US-ASCII"),
                "0123456789abcdef".getBytes("US-ASCII"), true);
    }

    private static void roundTrip(String name, byte[] key, byte[] otherKey, boolean counting) throws IOException {
        assertTrue(TogoFileStorage.initStorage(), "storage root");
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Test><Name>\u6e2c\u8a66 test</Name></Test>\n";

        OutputStreamWriter writer = TogoFileStorage.openWriter(name, true, key, counting);
        assertNotNull(writer);
        writer.write(text);
        writer.flush();
        if (counting) {
            TogoFileStorage.padLog();
        }
        TogoFileStorage.closeAll();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(BOM);
        expected.write(text.getBytes("UTF-8"));
        while (counting && expected.size() < 131072) {
            expected.write(' ');
        }
        byte[] plain = expected.toByteArray();

        try {
            assertArrayEquals(plain, readAll(TogoFileStorage.openInput(name, true, key)));
            byte[] stored = readAll(TogoFileStorage.openInput(name, false, null));
            assertFalse(Arrays.equals(plain, stored), "stored encrypted");
            byte[] wrong = readAll(TogoFileStorage.openInput(name, true, otherKey));
            assertFalse(Arrays.equals(plain, wrong), "other key");
        } finally {
            TogoFileStorage.deleteFile2(name);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        assertNotNull(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        TogoFileStorage.closeAll();
        return out.toByteArray();
    }
}
