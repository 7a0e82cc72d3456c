package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Decrypts what EncryptingOutputStream wrote with the same key: Blowfish in 8-bit CFB mode with a
 * zero IV, byte by byte. skip reads through read, so the cipher stays in step with the data.
 */
public final class DecryptingInputStream extends InputStream {

    private final InputStream in;
    private final StreamCipher cipher;

    /**
     * key is the Blowfish key as given (4 to 56 bytes).
     */
    public DecryptingInputStream(InputStream in, byte[] key) {
        this.in = in;
        cipher = CFBBlockCipher.newInstance(new BlowfishEngine(), 8);
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), new byte[8]));
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            return b;
        }
        return cipher.returnByte((byte) b) & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            cipher.processBytes(b, off, n, b, off);
        }
        return n;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
