package unnamed;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Blowfish over whole 8-byte blocks, each block on its own. Used to keep the private key in RMS
 * under a random key; the caller pads the data to whole blocks.
 */
public final class SymmetricCipher {

    private final BlowfishEngine engine = new BlowfishEngine();

    /**
     * Sets the direction and the key; encrypt and decrypt then process in that direction.
     */
    public void init(boolean encrypt, KeyParameter key) {
        engine.init(encrypt, key);
    }

    /**
     * Returns the first len bytes of data encrypted. len must be a multiple of 8.
     */
    public byte[] encrypt(byte[] data, int len) {
        return process(data, len);
    }

    /**
     * Returns the first len bytes of data decrypted. len must be a multiple of 8.
     */
    public byte[] decrypt(byte[] data, int len) {
        return process(data, len);
    }

    private byte[] process(byte[] data, int len) {
        byte[] out = new byte[len];
        for (int off = 0; off < len; off += 8) {
            engine.processBlock(data, off, out, off);
        }
        return out;
    }
}
