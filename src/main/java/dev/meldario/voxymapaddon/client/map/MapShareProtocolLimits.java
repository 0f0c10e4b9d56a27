/*
 * Fixed bounds for reading a map-share stream. Each check returns its argument when it is within
 * its limit and otherwise throws IOException, so a reader can validate counts, lengths, indices,
 * estimates and coordinates inline. limitDecompressed wraps a stream so that reading past a byte
 * budget fails partway through.
 */
package dev.meldario.voxymapaddon.client.map;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class MapShareProtocolLimits {
    static final int MAX_MAPPING_ROWS = 65_536;
    static final int MAX_MAPPING_ROW_BYTES = 1 << 20;
    /**
     * Budget across all mapping rows is 64 MiB, while a single row may use at most 1 MiB.
     */
    static final long MAX_MAPPING_BYTES = 64L << 20;
    static final int MAX_CHUNK_SECTIONS = 2_000_000;
    static final int MAX_ABS_SECTION_XZ = 2_000_000;
    static final int MAX_ABS_SECTION_Y = 131_072;
    /**
     * 70 GiB of decompressed payload, against a 1 TiB cap on the declared size estimate.
     */
    static final long MAX_DECOMPRESSED_BYTES = 70L << 30;
    static final long MAX_ESTIMATED_BYTES = 1L << 40;

    private MapShareProtocolLimits() {}

    static int mappingCount(int value) throws IOException {
        if (value < 0 || value > MAX_MAPPING_ROWS) {
            throw new IOException("Invalid map-share mapping row count: " + value);
        }
        return value;
    }

    static int mappingRowLength(int value, long accumulatedBytes) throws IOException {
        // accumulatedBytes is the running total of earlier rows, and the sum is taken in long.
        // With 63.5 MiB already counted, a 1 MiB row reaches 64.5 MiB and is rejected.
        if (value < 0 || value > MAX_MAPPING_ROW_BYTES || accumulatedBytes + value > MAX_MAPPING_BYTES) {
            throw new IOException("Invalid map-share mapping row length: " + value);
        }
        return value;
    }

    static int declaredSectionCount(int value) throws IOException {
        if (value < 0 || value > MAX_CHUNK_SECTIONS) {
            throw new IOException("Invalid map-share section count: " + value);
        }
        return value;
    }

    static long estimatedBytes(String value) throws IOException {
        try {
            // Non-numeric text and values too large for a long both surface as IOException, so
            // callers deal with a single exception type.
            return estimatedBytes(Long.parseLong(value));
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid map-share size estimate", exception);
        }
    }

    static long estimatedBytes(long value) throws IOException {
        if (value < 0 || value > MAX_ESTIMATED_BYTES) {
            throw new IOException("Invalid map-share size estimate: " + value);
        }
        return value;
    }

    static void sectionIndex(int index, int declaredCount) throws IOException {
        // A declared count of zero leaves only the global cap in force. With declaredCount 3,
        // index 2 passes and index 3 throws.
        if (index >= MAX_CHUNK_SECTIONS || (declaredCount > 0 && index >= declaredCount)) {
            throw new IOException("Map-share stream contains more sections than declared or allowed");
        }
    }

    static void coordinates(int x, int y, int z) throws IOException {
        // Widened to long before Math.abs, because abs of Integer.MIN_VALUE stays negative as an
        // int and would pass the check.
        if (Math.abs((long) x) > MAX_ABS_SECTION_XZ || Math.abs((long) z) > MAX_ABS_SECTION_XZ
                || Math.abs((long) y) > MAX_ABS_SECTION_Y) {
            throw new IOException("Map-share section coordinates are outside supported bounds");
        }
    }

    static InputStream limitDecompressed(InputStream input) {
        return limitDecompressed(input, MAX_DECOMPRESSED_BYTES);
    }

    static InputStream limitDecompressed(InputStream input, long limit) {
        return new LimitedInputStream(input, limit);
    }

    private static final class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private long consumed;

        private LimitedInputStream(InputStream input, long limit) {
            super(input);
            this.limit = limit;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            // Only bytes actually returned are counted, so end of stream (-1) and empty reads add
            // nothing.
            if (value >= 0) add(1);
            return value;
        }

        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = super.read(bytes, offset, length);
            if (read > 0) add(read);
            return read;
        }

        private void add(int bytes) throws IOException {
            consumed += bytes;
            // Exactly limit bytes may be read. The read that goes past the limit throws after its
            // bytes were already placed in the caller's buffer.
            if (consumed > limit) {
                throw new IOException("Map-share payload exceeds the decompressed size limit");
            }
        }
    }
}
