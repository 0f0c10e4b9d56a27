/*
 * Caches map imagery on disk. Each region file holds a header of magic, signature and stamp, then
 * four length-prefixed compressed blocks in this order: colour level 2, level 1, level 0, then the
 * tops grid. Overview tiles get small files of their own. Readers walk that layout, skipping the
 * blocks they do not need, and turn a missing file, wrong magic, wrong signature or decode error
 * into -1 or null rather than an exception. Writers build each file under a per-thread temporary
 * name and then atomically move it into place.
 */
package dev.meldario.voxymapaddon.client.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** On-disk cache: one compressed delta-encoded file per 512x512 region, plus overview-cache files. */
final class Map2dStore {
    private static final int MAGIC_REGION = 0x564D3252; // "VM2R"
    private static final int MAGIC_OVERVIEW = 0x564D324F; // "VM2O"
    static final int REGION = 512;

    private final Path dir;
    /**
     * Written into every file and compared on every read, so a file carrying a different signature
     * reads as absent without being deleted.
     */
    private final int signature;

    Map2dStore(Path dir, int signature) {
        this.dir = dir;
        this.signature = signature;
    }

    Path dir() {
        return dir;
    }

    private Path regionPath(int rx, int rz) {
        return dir.resolve("r." + rx + "." + rz + ".vm2");
    }

    private Path overviewPath(int lvl, int tx, int tz) {
        return dir.resolve("o." + lvl + "." + tx + "." + tz + ".vm2");
    }

    /** Stored stamp, or -1 when absent/stale signature. */
    long regionStamp(int rx, int rz) {
        return regionStamp(rx, rz, false);
    }

    /** Stored stamp, or -1 when absent/stale signature/incomplete. */
    long regionStamp(int rx, int rz, boolean full) {
        Path p = regionPath(rx, rz);
        if (!Files.isRegularFile(p)) return -1L;
        // A small buffer is enough because only the header and a few length fields are read; the
        // blocks themselves are skipped, not read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 64))) {
            if (in.readInt() != MAGIC_REGION || in.readInt() != signature) return -1L;
            long stamp = in.readLong();
            if (!full) return stamp;
            // Skips the level 2 block; the next two lengths read are those of the level 1 and
            // level 0 blocks, and a full stamp requires both to be non-empty.
            in.skipNBytes(in.readInt());
            int rootLen = in.readInt();
            in.skipNBytes(rootLen);
            int bottomLen = in.readInt();
            return rootLen == 0 || bottomLen == 0 ? -1L : stamp;
        } catch (IOException e) {
            return -1L;
        }
    }

    /** One level (0 = native 512x512 resolution) of a cached region, or null. */
    int[] readRegionLevel(int rx, int rz, int lvl) {
        Path p = regionPath(rx, rz);
        if (!Files.isRegularFile(p)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 65536))) {
            if (in.readInt() != MAGIC_REGION || in.readInt() != signature) return null;
            in.readLong();
            // Side length of the requested level: 512 for level 0, 256 for level 1, 128 for level
            // 2.
            int per = REGION >> lvl;
            // Blocks are stored coarsest first, so level 0 skips two blocks (levels 2 and 1), and
            // level 2 skips none.
            for (int l = 2; l > lvl; l--) in.skipNBytes(in.readInt());
            int len = in.readInt();
            // A zero length means that level was passed as null when the region was written.
            return len == 0 ? null : decodePixels(in.readNBytes(len), per * per);
        } catch (IOException | DataFormatException | RuntimeException e) {
            return null;
        }
    }

    /** The region's tops grid, or null when none is stored. */
    short[] readTops(int rx, int rz) {
        Path p = regionPath(rx, rz);
        if (!Files.isRegularFile(p)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 65536))) {
            if (in.readInt() != MAGIC_REGION || in.readInt() != signature) return null;
            in.readLong();
            // The tops grid is the fourth block, so all three colour blocks are skipped first.
            for (int l = 2; l >= 0; l--) in.skipNBytes(in.readInt()); // skip the colour levels
            int len = in.readInt();
            return len == 0 ? null : decodeShorts(in.readNBytes(len), REGION * REGION);
        } catch (IOException | DataFormatException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Persist the three colour levels and the tops grid. lvl1, lvl0 and tops may be null; the
     * corresponding slot is stored empty.
     */
    void writeRegion(int rx, int rz, long stamp, int[] lvl0, int[] lvl1, int[]
            lvl2, short[] tops) throws IOException {
        Files.createDirectories(dir);
        // lvl2 is encoded without a null check, so unlike the other three arrays it must be
        // present.
        byte[] p2 = encodePixels(lvl2, REGION / 4);
        byte[] p1 = lvl1 == null ? new byte[0] : encodePixels(lvl1, REGION / 2);
        byte[] p0 = lvl0 == null ? new byte[0] : encodePixels(lvl0, REGION);
        byte[] pt = tops == null ? new byte[0] : encodeShorts(tops, REGION);
        // The thread id in the temporary name keeps two threads writing the same region from
        // sharing one temporary file; the last move wins.
        Path tmp = dir.resolve("r." + rx + "." + rz + "." + Thread.currentThread().threadId() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 65536))) {
            o.writeInt(MAGIC_REGION);
            o.writeInt(signature);
            o.writeLong(stamp);
            // This order must match the skip counts used by regionStamp, readRegionLevel and
            // readTops.
            for (byte[] part : new byte[][]{p2, p1, p0, pt}) {
                o.writeInt(part.length);
                o.write(part);
            }
        }
        // The atomic replace means a reader sees either the old file or the new one, never a
        // partly written file.
        Files.move(tmp, regionPath(rx, rz), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A cached 128x128 overview tile, or null. */
    int[] readOverview(int lvl, int tx, int tz) {
        Path p = overviewPath(lvl, tx, tz);
        if (!Files.isRegularFile(p)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 32768))) {
            if (in.readInt() != MAGIC_OVERVIEW || in.readInt() != signature) return null;
            // Overview tiles are square, W pixels per side, matching the side that writeOverview
            // passes to the encoder.
            return decodePixels(in.readNBytes(in.readInt()), Map2dEngine.W * Map2dEngine.W);
        } catch (IOException | DataFormatException | RuntimeException e) {
            return null;
        }
    }

    void writeOverview(int lvl, int tx, int tz, int[] pixels) throws IOException {
        Files.createDirectories(dir);
        byte[] data = encodePixels(pixels, Map2dEngine.W);
        Path tmp = dir.resolve("o." + lvl + "." + tx + "." + tz + "."
                + Thread.currentThread().threadId() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(tmp))) {
            o.writeInt(MAGIC_OVERVIEW);
            o.writeInt(signature);
            o.writeInt(data.length);
            o.write(data);
        }
        Files.move(tmp, overviewPath(lvl, tx, tz), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * When the directory exceeds {@code limit} bytes, drops the oldest-modified files until it is
     * at most 80% of the limit.
     */
    static void trim(Path root, long limit) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Walks subdirectories too, so every regular file under root counts toward the limit.
            List<Path> files = s.filter(Files::isRegularFile).collect(Collectors.toList());
            long total = 0;
            Map<Path, long[]> info = new HashMap<>();
            for (Path f : files) {
                long size = Files.size(f);
                total += size;
                info.put(f, new long[]{size, Files.getLastModifiedTime(f).toMillis()});
            }
            // Example: with a limit of 100 MB and 130 MB on disk, the oldest files are removed
            // until at most 80 MB remain.
            if (total <= limit) return;
            // Sorts by modification time, oldest first, using the values captured in the first
            // pass.
            files.sort((a, b) -> Long.compare(info.get(a)[1], info.get(b)[1]));
            for (Path f : files) {
                if (total <= limit * 8 / 10) break;
                total -= info.get(f)[0];
                Files.deleteIfExists(f);
            }
        } catch (IOException ignored) {
        }
    }

    void deleteOverview(int lvl, int tx, int tz) {
        try {
            Files.deleteIfExists(overviewPath(lvl, tx, tz));
        } catch (IOException ignored) {
        }
    }

    // ---------------- codec: per-row deltas on each byte plane, then deflate ----------------

    private static byte[] encodePixels(int[] px, int side) {
        byte[] raw = new byte[px.length * 4];
        int n = px.length;
        for (int c = 0; c < 4; c++) {
            int shift = 24 - c * 8;
            int base = c * n;
            for (int row = 0; row < n; row += side) {
                int prev = 0;
                for (int i = row, end = row + side; i < end; i++) {
                    int v = (px[i] >>> shift) & 0xFF;
                    raw[base + i] = (byte) (v - prev);
                    prev = v;
                }
            }
        }
        return deflate(raw);
    }

    private static int[] decodePixels(byte[] packed, int n) throws DataFormatException {
        // inflate throws unless exactly four bytes per pixel come out.
        byte[] raw = inflate(packed, n * 4);
        // The grids are square, so the row length is recovered from the pixel count, for example
        // 65536 pixels give a side of 256.
        int side = (int) Math.round(Math.sqrt(n));
        int[] px = new int[n];
        for (int c = 0; c < 4; c++) {
            int shift = 24 - c * 8;
            int base = c * n;
            for (int row = 0; row < n; row += side) {
                int prev = 0;
                for (int i = row, end = row + side; i < end; i++) {
                    // Adding modulo 256 undoes the wrapped difference: 203 plus 0xFE gives 201.
                    prev = (prev + (raw[base + i] & 0xFF)) & 0xFF;
                    // px starts zeroed, so OR-ing each shifted plane into it rebuilds the full
                    // int.
                    px[i] |= prev << shift;
                }
            }
        }
        return px;
    }

    /** Tops grid codec: per-row deltas over 16-bit values, high bytes then low bytes. */
    private static byte[] encodeShorts(short[] v, int side) {
        byte[] raw = new byte[v.length * 2];
        int n = v.length;
        for (int row = 0; row < n; row += side) {
            int prev = 0;
            for (int i = row, end = row + side; i < end; i++) {
                // The difference is taken in int and only its low 16 bits are kept, high byte in
                // the first half of raw and low byte in the second. For example, 70 after 300
                // gives -230, stored as 0xFF then 0x1A.
                int d = v[i] - prev;
                prev = v[i];
                raw[i] = (byte) (d >> 8);
                raw[n + i] = (byte) d;
            }
        }
        return deflate(raw);
    }

    private static short[] decodeShorts(byte[] packed, int n) throws DataFormatException {
        byte[] raw = inflate(packed, n * 2);
        int side = (int) Math.round(Math.sqrt(n));
        short[] v = new short[n];
        for (int row = 0; row < n; row += side) {
            int prev = 0;
            for (int i = row, end = row + side; i < end; i++) {
                // Reassembles the two bytes as a signed 16-bit delta, so 0xFF1A reads back as
                // -230.
                short d = (short) (((raw[i] & 0xFF) << 8) | (raw[n + i] & 0xFF));
                // The cast wraps the sum to 16 bits, matching the truncation done by the encoder.
                prev = (short) (prev + d);
                v[i] = (short) prev;
            }
        }
        return v;
    }

    private static byte[] deflate(byte[] raw) {
        // Level 4 compression; finish() followed by the loop drains all output in chunks of 64 KiB
        // until the stream ends.
        Deflater d = new Deflater(4);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 4 + 64);
            byte[] buf = new byte[65536];
            while (!d.finished()) {
                int len = d.deflate(buf);
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            // end() releases the deflater's native memory even if compression throws.
            d.end();
        }
    }

    private static byte[] inflate(byte[] packed, int size) throws DataFormatException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(packed);
            byte[] raw = new byte[size];
            int off = 0;
            while (off < size && !inf.finished()) {
                int n = inf.inflate(raw, off, size - off);
                // A zero-byte step while the inflater still wants input or a dictionary means the
                // stream is cut short, so the loop stops and the size check below fails.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break; // truncated stream
                off += n;
            }
            // A short result becomes DataFormatException, which every reader turns into null.
            if (off != size) throw new DataFormatException("short");
            return raw;
        } finally {
            inf.end();
        }
    }
}
