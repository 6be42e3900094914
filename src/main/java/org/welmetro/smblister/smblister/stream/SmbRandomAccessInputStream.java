/*
 * Reads a file on an SMB share as an InputStream with random access, through a jcifs
 * SmbRandomAccessFile opened read-only. As in the local-file stream, pos mirrors the remote file
 * pointer: reads advance it by the bytes returned, while seek, skip and reset assign it and then
 * reposition the remote file, so mark, reset and available rely on pos alone.
 */
package org.welmetro.smblister.smblister.stream;

import java.io.IOException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

public class SmbRandomAccessInputStream extends RandomAccessInputStream {

    private volatile SmbFileInputStream inputStream;
    private final SmbFile file;
    private long pos;
    private long mark;
    private final SmbRandomAccessFile randomAccessFile;

    public SmbRandomAccessInputStream(SmbFile file) throws Exception {
        // A new SmbFile built from the given path and context belongs to this stream and is
        // released in close.
        this.file = new SmbFile(file.getPath(), file.getContext());
        this.randomAccessFile = new SmbRandomAccessFile(this.file, "r");
    }

    @Override
    public synchronized void reset() throws IOException {
        pos = mark;
        randomAccessFile.seek(pos);
    }

    @Override
    public void close() throws IOException {
        try {
            randomAccessFile.close();
        } finally {
            // Placed in finally so the SmbFile is closed even when closing the random-access file
            // throws.
            file.close();
        }
    }

    @Override
    public int available() throws IOException {
        final long available = length() - pos;
        return (available < Integer.MAX_VALUE) ? (int) available : Integer.MAX_VALUE;
    }

    @Override
    public long skip(long n) throws IOException {
        pos += n;
        // Moves only the recorded position and the remote pointer, and reports all n bytes as
        // skipped.
        randomAccessFile.seek(pos);
        return n;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        final int nrBytesRead = randomAccessFile.read(buffer, off, len);
        // -1 signals end of file and must not move the position back
        if (nrBytesRead > 0) {
            pos += nrBytesRead;
        }
        return nrBytesRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        final int nrBytesRead = randomAccessFile.read(buffer);
        if (nrBytesRead > 0) {
            pos += nrBytesRead;
        }
        return nrBytesRead;
    }

    @Override
    public synchronized void mark(int readlimit) {
        mark = pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    void seek(long pos) throws IOException {
        this.pos = pos;
        randomAccessFile.seek(pos);
    }

    @Override
    long length() {
        // Size comes from the content length the share reports for the file, not from the bytes
        // read so far.
        return file.getContentLengthLong();
    }
}
