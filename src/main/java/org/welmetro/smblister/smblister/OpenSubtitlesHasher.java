/*
 * Computes a 64-bit file fingerprint as the file size plus the little-endian long sums of its
 * first and last 64 KB, returned as 16 hex digits with the file name and size. Local files are
 * memory-mapped. SMB files are streamed through the shared buffer routine, which reads the head,
 * skips forward and reads the tail.
 */
package org.welmetro.smblister.smblister;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbFile;

/**
 * Computes OpenSubtitles movie hash: file size plus the 64-bit little-endian sums of the first and last 64 KB.
 */
public class OpenSubtitlesHasher {

    private static final int HASH_CHUNK_SIZE = 64 * 1024;

    public static class OpenSubtitles {
        public final String filename;
        public final long size;
        public final String moviehash;

        public OpenSubtitles(String filename, long size, String moviehash) {
            this.filename = filename;
            this.size = size;
            this.moviehash = moviehash;
        }

        @Override
        public String toString() {
            return "OpenSubtitles{" +
                    "filename='" + filename + '\'' +
                    ", size=" + size +
                    ", moviehash='" + moviehash + '\'' +
                    '}';
        }
    }

    /**
     * Dispatches on the runtime type. Anything other than File or SmbFile, including null, raises
     * IOException.
     */
    public static OpenSubtitles computeHash(Object srcFile) throws IOException {
        if (srcFile instanceof File) {
            return computeHash((File) srcFile);
        } else if (srcFile instanceof SmbFile) {
            return computeHash((SmbFile) srcFile);
        } else {
            throw new IOException("Unexpected file: " + srcFile);
        }
    }

    public static OpenSubtitles computeHash(File file) throws IOException {
        long size = file.length();
        // For files under 64 KB both mapped regions span the whole file, so head and tail sum the
        // same bytes.
        long chunkSizeForFile = Math.min(HASH_CHUNK_SIZE, size);

        FileChannel fileChannel = new FileInputStream(file).getChannel();
        try {
            long head = computeHashForChunk(fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, chunkSizeForFile));
            long tail = computeHashForChunk(fileChannel.map(FileChannel.MapMode.READ_ONLY,
                    Math.max(size - HASH_CHUNK_SIZE, 0), chunkSizeForFile));

            // Long additions wrap on overflow, and the result is printed as zero-padded unsigned
            // hex.
            String hash = String.format("%016x", size + head + tail);
            return new OpenSubtitles(file.getName(), size, hash);

        } finally {
            fileChannel.close();
        }
    }

    public static OpenSubtitles computeHash(SmbFile file) throws IOException {
        long size = file.length();
        InputStream input = file.getInputStream();
        try {
            String hash = computeHash(input, size);
            return new OpenSubtitles(file.getName(), size, hash);
        } finally {
            input.close();
        }
    }

    /**
     * Needs a stream positioned at byte 0 and the exact size. Example with size 100 KB: the header
     * is 64 KB and the buffer is 100 KB. No skip happens because 64 KB is not below 36 KB. The
     * trailer read fills 36 KB, so the tail is hashed over bytes 36 KB to 100 KB, the last 64 KB.
     */
    public static String computeHash(InputStream inst, long size) throws IOException {
        int hdrChunkSize = (int)Math.min(HASH_CHUNK_SIZE, size);
        int trlChunkSize = (int)Math.min(HASH_CHUNK_SIZE * 2, size);

        byte[] buff = new byte[trlChunkSize];
        DataInputStream input = new DataInputStream(inst);

        // Read whole header at once
        input.readFully(buff, 0, hdrChunkSize);

        // Skip through file
        long rem = hdrChunkSize;
        // Skips until the stream sits at size minus the header length. skip may advance less than
        // asked, hence the loop.
        long maxSkip = size - hdrChunkSize;
        while (rem < maxSkip) {
            rem += input.skip(maxSkip - rem);
            if (rem < 0) {
                break;
            }
        }

        // Read whole trailer at once
        input.readFully(buff, hdrChunkSize, trlChunkSize - hdrChunkSize);

        // Hash header
        long head = computeHashForChunk(ByteBuffer.wrap(buff, 0, hdrChunkSize));
        // Hash trailer
        long tail = computeHashForChunk(ByteBuffer.wrap(buff, trlChunkSize - hdrChunkSize, hdrChunkSize));

        // Calculate total hash
        return String.format("%016x", size + head + tail);
    }

    /**
     * Only whole 8-byte groups from the buffer's position to its limit are summed. Trailing bytes
     * of a length that is not a multiple of 8 are ignored.
     */
    private static long computeHashForChunk(ByteBuffer buffer) {
        LongBuffer lbuf = buffer.order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        long hash = 0;
        while (lbuf.hasRemaining()) {
            hash += lbuf.get();
        }
        return hash;
    }
}
