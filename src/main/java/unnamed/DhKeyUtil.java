package unnamed;

import com.tortenia.kkbox.togo.TogoFileStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.DHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DHKeyPairGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;

/**
 * Diffie-Hellman keys of the licence mechanism on the shared group of CryptoConstants: the phone's
 * key pair, the private key's RMS blob, the public key files and the keys derived from the
 * agreement with the desktop side.
 *
 * A public key file is ASCII text of three lines, "p=", "g=" and "y=" each followed by the value
 * in upper-case hex; lines may end with "\n" or "\r\n". The private key blob holds p, g and x, each
 * as an int length followed by BigInteger.toByteArray.
 */
public final class DhKeyUtil implements CryptoConstants {

    private static final String PHONE_PUBLIC_KEY_FILE = "phdhpubk.dat";

    /**
     * Makes a fresh key pair on the shared group.
     */
    public static AsymmetricCipherKeyPair generateKeyPair() {
        DHKeyPairGenerator generator = new DHKeyPairGenerator();
        generator.init(new DHKeyGenerationParameters(new SecureRandom(), new DHParameters(DH_P, DH_G)));
        return generator.generateKeyPair();
    }

    /**
     * Returns the RMS blob of key (p, g, x), or null for a null key.
     */
    public static byte[] encodePrivateKey(DHPrivateKeyParameters key) throws IOException {
        if (key == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        writeBigInteger(os, key.getParameters().getP());
        writeBigInteger(os, key.getParameters().getG());
        writeBigInteger(os, key.getX());
        os.close();
        return bos.toByteArray();
    }

    /**
     * Reads a blob written by encodePrivateKey.
     */
    public static DHPrivateKeyParameters decodePrivateKey(byte[] blob) throws IOException {
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(blob));
        BigInteger p = readBigInteger(is);
        BigInteger g = readBigInteger(is);
        BigInteger x = readBigInteger(is);
        return new DHPrivateKeyParameters(x, new DHParameters(p, g));
    }

    private static void writeBigInteger(DataOutputStream os, BigInteger value) throws IOException {
        byte[] b = value.toByteArray();
        os.writeInt(b.length);
        os.write(b);
    }

    private static BigInteger readBigInteger(DataInputStream is) throws IOException {
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new BigInteger(b);
    }

    /**
     * Writes the phone's public key file. Returns false if the file cannot be written.
     */
    public static boolean savePublicKey(DHPublicKeyParameters key) {
        OutputStream os = TogoFileStorage.openOutputFile(PHONE_PUBLIC_KEY_FILE);
        if (os == null) {
            return false;
        }
        try {
            StringBuffer text = new StringBuffer();
            text.append("p=").append(key.getParameters().getP().toString(16).toUpperCase()).append("\n");
            text.append("g=").append(key.getParameters().getG().toString(16).toUpperCase()).append("\n");
            text.append("y=").append(key.getY().toString(16).toUpperCase()).append("\n");
            os.write(text.toString().getBytes("US-ASCII"));
            os.flush();
            return true;
        } catch (IOException e) {
            TogoFileStorage.log(1, "<error> savePublicKey(): " + e);
            return false;
        } finally {
            TogoFileStorage.closeAll();
        }
    }

    /**
     * Reads a public key file under the storage root. Returns null when the file is missing or
     * does not hold a valid key.
     */
    public static DHPublicKeyParameters loadPublicKey(String name) {
        InputStream is = TogoFileStorage.openInputFile(name);
        if (is == null) {
            return null;
        }
        BigInteger p = null;
        BigInteger g = null;
        BigInteger y = null;
        try {
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = is.read()) >= 0) {
                text.append((char) c);
            }
            String s = text.toString();
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end).trim();
                start = end + 1;
                if (line.startsWith("p=")) {
                    p = new BigInteger(line.substring(2), 16);
                } else if (line.startsWith("g=")) {
                    g = new BigInteger(line.substring(2), 16);
                } else if (line.startsWith("y=")) {
                    y = new BigInteger(line.substring(2), 16);
                }
            }
            if (p == null || g == null || y == null) {
                return null;
            }
            return new DHPublicKeyParameters(y, new DHParameters(p, g));
        } catch (IOException e) {
            TogoFileStorage.log(1, "<error> loadPublicKey(" + name + "): " + e);
            return null;
        } catch (IllegalArgumentException e) {
            // Not hex, or y outside 2..p-2
            TogoFileStorage.log(1, "<error> loadPublicKey(" + name + "): " + e);
            return null;
        } finally {
            TogoFileStorage.closeAll();
        }
    }

    /**
     * The Diffie-Hellman agreement of pair's private key with other. Returns null when the two
     * keys are not on the same group or the agreement is degenerate.
     */
    public static BigInteger computePrimaryKey(AsymmetricCipherKeyPair pair, DHPublicKeyParameters other) {
        DHBasicAgreement agreement = new DHBasicAgreement();
        try {
            agreement.init(pair.getPrivate());
            return agreement.calculateAgreement(other);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * SHA-256 of the agreement as an unsigned big-endian number.
     */
    public static KeyParameter deriveKey(BigInteger primaryKey) {
        return new KeyParameter(digest(BigIntegers.asUnsignedByteArray(primaryKey), null, 32));
    }

    /**
     * The 16-byte key of the licence file kkbox.dat.
     */
    public static byte[] deriveLicenseKey(KeyParameter derivedKey) {
        return digest(derivedKey.getKey(), "license", 16);
    }

    /**
     * The 16-byte key of the song files.
     */
    public static byte[] deriveSessionKey(KeyParameter derivedKey) {
        return digest(derivedKey.getKey(), "session", 16);
    }

    /**
     * The first len bytes of SHA-256 over data followed by the ASCII label, if any.
     */
    private static byte[] digest(byte[] data, String label, int len) {
        SHA256Digest sha = new SHA256Digest();
        sha.update(data, 0, data.length);
        if (label != null) {
            byte[] l = label.getBytes();
            sha.update(l, 0, l.length);
        }
        byte[] hash = new byte[sha.getDigestSize()];
        sha.doFinal(hash, 0);
        byte[] key = new byte[len];
        System.arraycopy(hash, 0, key, 0, len);
        return key;
    }
}
