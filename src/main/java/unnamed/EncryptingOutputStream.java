package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Encrypts every byte written with Blowfish in 8-bit CFB mode (zero IV) before passing it on, so
 * any length can be written and nothing is held back. DecryptingInputStream reverses it.
 */
public final class EncryptingOutputStream extends OutputStream {

    private final OutputStream out;
    private final StreamCipher cipher;

    /**
     * key is the Blowfish key as given (4 to 56 bytes).
     */
    public EncryptingOutputStream(OutputStream out, byte[] key) {
        this.out = out;
        cipher = CFBBlockCipher.newInstance(new BlowfishEngine(), 8);
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), new byte[8]));
    }

    public void write(int b) throws IOException {
        out.write(cipher.returnByte((byte) b));
    }

    public void write(byte[] b, int off, int len) throws IOException {
        byte[] buf = new byte[len];
        cipher.processBytes(b, off, len, buf, 0);
        out.write(buf, 0, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
