/*
 * Serves a local file as an InputStream that can jump to any offset, reading through a read-only
 * RandomAccessFile. The pos field mirrors the file pointer: reads add the bytes they return, while
 * seek, skip and reset assign it and then move the file pointer to match, so mark and available
 * work from pos alone.
 */
package org.welmetro.smblister.smblister.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomAccessInputStream extends RandomAccessInputStream {

    private volatile FileInputStream inputStream;
    private final File file;
    private long pos;
    private long mark;
    private final RandomAccessFile randomAccessFile;

    public FileRandomAccessInputStream(File file) throws Exception {
        // Copies the File from its path, then opens it read-only; a missing or unreadable file
        // makes the constructor throw.
        this.file = new File(file.getPath());
        this.randomAccessFile = new RandomAccessFile(this.file, "r");
    }

    @Override
    public synchronized void reset() throws IOException {
        pos = mark;
        randomAccessFile.seek(pos);
    }

    @Override
    public void close() throws IOException {
        randomAccessFile.close();
    }

    @Override
    public int available() throws IOException {
        final long available = length() - pos;
        // Clamped to an int, so with 3,221,225,472 bytes left this returns 2,147,483,647.
        return (available < Integer.MAX_VALUE) ? (int) available : Integer.MAX_VALUE;
    }

    @Override
    public long skip(long n) throws IOException {
        pos += n;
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
        // The mark is an absolute offset, so readlimit has no effect and reset can return to it
        // after any amount of reading.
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
        return file.length();
    }
}
