/*
 * Keeps the license fields in static state, stores them as an XML document in an encrypted file,
 * and checks them with an HMAC-SHA256 tag. saveLicense draws a fresh random nonce, computes the
 * tag over the hardware id and that nonce using the public-key bytes from LicenseManager as key,
 * then writes every field through TogoFileStorage and pads the file. loadLicense clears
 * licenseValid, decrypts the file and parses it with the handler from getJSource, returning
 * whatever licenseValid holds afterwards. verifyLicense recomputes the tag from the stored nonce
 * and compares it with the stored tag, so a load or the setters must run first.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import unnamed.Exportable;
import unnamed.XmlParser;

public final class LicenseManager2 implements TogoConstants, Exportable {

    /**
     * Set to false at the start of every loadLicense; within this class only setLicenseValid sets
     * it, so a load reports success only if a setLicenseValid(true) call happens during the parse.
     */
    private static boolean licenseValid;
    private static String version = "1";
    private static String aKey;
    private static String bKey;
    private static String verifyNonce;
    private static String verifyMac;
    private static long validFrom = 0L;
    private static long validUntil = 0L;
    /**
     * Passed as the encrypt flag for both reading and writing, so both directions use the key from
     * LicenseManager.getLicenseKey.
     */
    private static boolean encrypted = true;

    /**
     * Returns false when the key bytes, the nonce or the stored tag is null, otherwise true only
     * when the recomputed lowercase hex tag equals the stored string exactly.
     */
    public static boolean verifyLicense() {
        byte[] hwidBytes = LicenseManager.getPubKeyBytes();
        if (hwidBytes == null) {
            return false;
        }

        String hwidHex = Hex.toHexString(hwidBytes);
        new StringBuffer().append("<data> licenseMacKey:").append(hwidHex).toString();

        String nonce = verifyNonce;
        if (nonce == null) {
            return false;
        }

        // The message is the fixed prefix, the hardware id and the nonce joined by underscores; it
        // must be built the same way as in saveLicense, and getBytes uses the platform default
        // charset on both sides.
        String msg = new StringBuffer().append("KKBOX_").append(LicenseManager.getHwid()).append("_").append(nonce).toString();
        byte[] msgBytes = msg.getBytes();
        new StringBuffer().append("<data> verifyString:").append(msg).toString();

        HMac mac = new HMac(new SHA256Digest());
        KeyParameter hwidKey = new KeyParameter(hwidBytes);
        mac.init(hwidKey);
        int macLen = mac.getMacSize();
        byte[] macBytes = new byte[macLen];
        mac.update(msgBytes, 0, msgBytes.length);
        mac.doFinal(macBytes, 0);

        String macHex = Hex.toHexString(macBytes);
        String loadedMac = verifyMac;
        if (loadedMac == null) {
            return false;
        }

        new StringBuffer().append("<data> verifyMacString:").append(macHex).toString();
        new StringBuffer().append("<data> verifyMacStringLoaded:").append(loadedMac).toString();

        // compareTo returns 0 only for identical strings, so the match is case-sensitive; tags
        // written by saveLicense come from Hex.toHexString and so are lowercase.
        if (macHex.compareTo(loadedMac) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without parsing when the file cannot be opened or decrypted; the streams are
     * closed through closeAll after the parse.
     */
    public static boolean loadLicense() {
        licenseValid = false;
        byte[] licKey = LicenseManager.getLicenseKey();
        InputStream input = TogoFileStorage.openInput("kkbox.dat", encrypted, licKey);
        if (input == null) {
            return false;
        }
        XmlParser.parse(input, TogoFileStorage.getJSource());
        TogoFileStorage.closeAll();
        return licenseValid;
    }

    /**
     * Appends spaces until the counted output reaches 131072 bytes. Example: with 3000 bytes
     * already counted, 128072 are needed, so seven full 16384-byte buffers (114688 bytes) are
     * written, then 13384; if the count is already at or above the target nothing is written.
     */
    protected static void writePadding(CountingOutputStream out) {
        if (out == null) {
            return;
        }
        String padString = new String(" ");
        byte[] padBytes = null;
        try {
            padBytes = padString.getBytes("UTF-8");
        } catch (Exception e) {
            KKMIDlet.showError(new StringBuffer().append("License write padding failed: ").append(e).toString());
            return;
        }
        int repeat = 16384;
        byte[] buf = new byte[padBytes.length * repeat];
        int offset = 0;
        for (int i = 0; i < repeat; i++) {
            System.arraycopy(padBytes, 0, buf, offset, padBytes.length);
            offset += padBytes.length;
        }
        // Pad until output is total 128kb of text
        int objSize = 131072;
        int curCnt = out.getCount();
        int byteNeed;
        for (byteNeed = objSize - curCnt; byteNeed > 0; byteNeed = objSize - curCnt) {
            try {
                int bytesToWr = buf.length;
                if (bytesToWr > byteNeed) {
                    bytesToWr = byteNeed;
                }
                // No matter what, at least 1 copy of padstring
                if (bytesToWr < padBytes.length) {
                    bytesToWr = padBytes.length;
                }
                out.write(buf, 0, bytesToWr);
                StringBuffer msg = new StringBuffer();
                msg.append("after output buf, output char count:")
                    .append(Integer.toString(bytesToWr)).append(",byteNeed=").append(Integer.toString(byteNeed));
                String msgStr = msg.toString();
            } catch (Exception e) {
                Exception ex = e;
                KKMIDlet.showError(e.toString());
            }
            curCnt = out.getCount();
        }
    }

    /**
     * The nonce and tag fields are replaced before the file is opened, so they keep their new
     * values even when this returns false because the writer could not be opened.
     */
    public static boolean saveLicense() {
        byte[] hwidBytes = LicenseManager.getPubKeyBytes();
        if (hwidBytes == null) {
            return false;
        }
        String hwidHex = Hex.toHexString(hwidBytes);
        new StringBuffer().append("<data> licenseMacKey:").append(hwidHex).toString();

        SecureRandom rng = new SecureRandom();
        // A 128-bit probable prime always has its top bit set, so the uppercase hex nonce is 32
        // digits long.
        BigInteger gen = new BigInteger(128, 2, rng);
        verifyNonce = gen.toString(16).toUpperCase();
        String nonceHex = verifyNonce;
        String msg = new StringBuffer().append("KKBOX_").append(LicenseManager.getHwid()).append("_").append(nonceHex).toString();
        byte[] msgBytes = msg.getBytes();
        new StringBuffer().append("<data> verifyString:").append(msg).toString();

        HMac mac = new HMac(new SHA256Digest());
        KeyParameter hwidKey = new KeyParameter(hwidBytes);
        mac.init(hwidKey);
        int macLen = mac.getMacSize();
        byte[] macBytes = new byte[macLen];
        mac.update(msgBytes, 0, msgBytes.length);
        mac.doFinal(macBytes, 0);
        String macHex = Hex.toHexString(macBytes);
        verifyMac = macHex;

        new StringBuffer().append("<data> verifyMacString:").append(macHex).toString();

        byte[] licKey = LicenseManager.getLicenseKey();
        OutputStreamWriter output = TogoFileStorage.openWriter("kkbox.dat", encrypted, licKey, true);
        if (output == null) {
            return false;
        }

        XmlElement root = new XmlElement("License");
        root.addChild(new XmlElement("Version", version));
        root.addChild(new XmlElement("AKey", aKey));
        root.addChild(new XmlElement("BKey", bKey));
        root.addChild(new XmlElement("HWID", LicenseManager.getHwid()));
        root.addChild(new XmlElement("MemoryCardID", LicenseManager.getToken()));
        root.addChild(new XmlElement("VerifyNonce", verifyNonce));
        root.addChild(new XmlElement("VerifyMac", verifyMac));
        root.addChild(new XmlElement("ValidFrom", String.valueOf(validFrom)));
        root.addChild(new XmlElement("ValidUntil", String.valueOf(validUntil)));
        root.writeDocument(output);
        // The writer was opened with a counting stream on top, so padLog can pad the plain text up
        // to 128 KiB before closeAll closes the streams.
        TogoFileStorage.padLog();
        TogoFileStorage.closeAll();
        return true;
    }

    protected static void setLicenseValid(boolean valid) {
        licenseValid = valid;
    }

    public static String getAKey() {
        return aKey;
    }

    public static void setAKey(String a) {
        aKey = a;
    }

    public static String getBKey() {
        return bKey;
    }

    public static void setBKey(String b) {
        bKey = b;
    }

    public static void setVersion(String v) {
        version = v;
    }

    public static void setVerifyNonce(String n) {
        verifyNonce = n;
    }

    public static void setVerifyMac(String m) {
        verifyMac = m;
    }

    public static long getValidFrom() {
        return validFrom;
    }

    public static void setValidFrom(long f) {
        validFrom = f;
    }

    public static long getValidUntil() {
        return validUntil;
    }

    public static void setValidUntil(long u) {
        validUntil = u;
    }
}
