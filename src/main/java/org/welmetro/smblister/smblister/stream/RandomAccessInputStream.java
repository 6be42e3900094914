/*
 * Base for seekable streams of known length; single-byte reads go through the subclass's array
 * read.
 */
package org.welmetro.smblister.smblister.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class RandomAccessInputStream extends InputStream {

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        if (read(b) < 0) {
            return -1;
        }
        // Masking returns byte 0xFF as 255 rather than -1, which would mean end of stream.
        return b[0] & 0xFF;
    }

    abstract void seek(long pos) throws IOException;

    abstract long length();
}
