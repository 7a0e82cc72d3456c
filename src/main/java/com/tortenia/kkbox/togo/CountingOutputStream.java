/*
 * Wraps an OutputStream and counts the bytes written through it, read back with getCount.
 */
package com.tortenia.kkbox.togo;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.Exportable;

final class CountingOutputStream extends OutputStream implements Exportable {
    private OutputStream out = null;
    private int count = 0;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    public final void write(byte[] abyte0, int i, int j) throws IOException {
        out.write(abyte0, i, j);
        // Adds the requested length j only after the wrapped write returns, so a write that throws
        // leaves count unchanged.
        count = count + j;
    }

    public final void write(byte abyte0[]) throws IOException {
        write(abyte0, 0, abyte0.length);
    }


    public final int getCount() {
        return count;
    }
}
