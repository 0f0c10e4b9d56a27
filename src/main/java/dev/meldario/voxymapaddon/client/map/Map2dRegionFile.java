/*
 * Reads chunk NBT out of one Anvil region file by header slot. The constructor loads the 4096-byte
 * location table once. has and read decode a slot's 3-byte sector offset and 1-byte sector count
 * from it. read then fetches those sectors with positional reads, decompresses by the compression
 * byte and parses the NBT. Any failure gives null rather than an exception, and close releases the
 * channel.
 */
package dev.meldario.voxymapaddon.client.map;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Minimal read-only Anvil region reader.
 */
final class Map2dRegionFile implements AutoCloseable {

    private final FileChannel channel;
    private final byte[] header = new byte[4096];
    private final long size;

    private Map2dRegionFile(FileChannel channel) throws IOException {
        this.channel = channel;
        this.size = channel.size();
        ByteBuffer buf = ByteBuffer.wrap(this.header);
        // Positional reads fill the header. A file shorter than 4096 bytes leaves the rest zero,
        // which has treats as no chunk.
        while (buf.hasRemaining() && channel.read(buf, buf.position()) > 0) {}
    }

    static Map2dRegionFile open(Path file) throws IOException {
        return new Map2dRegionFile(FileChannel.open(file, StandardOpenOption.READ));
    }

    /**
     * Big-endian 24-bit sector index. For example, bytes 00 00 02 mean sector 2, at byte 8192.
     */
    private int offset(int i) {
        return ((this.header[i * 4] & 0xFF) << 16)
                | ((this.header[i * 4 + 1] & 0xFF) << 8)
                | (this.header[i * 4 + 2] & 0xFF);
    }

    boolean has(int i) {
        // A file under 8192 bytes cannot hold both header tables, so every slot reports absent.
        return this.size >= 8192 && this.offset(i) != 0 && (this.header[i * 4 + 3] & 0xFF) != 0;
    }

    /** {@code i} is the chunk's slot in the region header; returns null when missing or unreadable. */
    CompoundTag read(int i) {
        if (!this.has(i)) return null;
        try {
            long p = (long) this.offset(i) * 4096;
            int sectors = this.header[i * 4 + 3] & 0xFF;
            // Reads the slot's sectors but never past the end of the file.
            int want = (int) Math.min((long) sectors * 4096, this.size - p);
            // At least the 4-byte length and the compression byte are needed.
            if (want < 5) return null;
            byte[] data = new byte[want];
            ByteBuffer buf = ByteBuffer.wrap(data);
            while (buf.hasRemaining()) {
                int n = this.channel.read(buf, p + buf.position());
                if (n <= 0) break;
            }
            int len = ((data[0] & 0xFF) << 24)
                    | ((data[1] & 0xFF) << 16)
                    | ((data[2] & 0xFF) << 8)
                    | (data[3] & 0xFF);
            int comp = data[4];
            // len counts the compression byte. For example, len 100 means 99 payload bytes
            // starting at offset 5, which needs 104 bytes actually read.
            if (len <= 1 || 4 + len > buf.position()) return null;
            InputStream raw = new ByteArrayInputStream(data, 5, len - 1);
            // 1 is gzip, 2 is zlib and 3 is uncompressed. Any other type returns null.
            InputStream stream = switch (comp) {
                case 1 -> new GZIPInputStream(raw);
                case 2 -> new InflaterInputStream(raw);
                case 3 -> raw;
                default -> null;
            };
            if (stream == null) return null;
            try (DataInputStream din = new DataInputStream(new BufferedInputStream(stream, 16384))) {
                // Parsing is limited to 64 MiB of NBT.
                return NbtIo.read(din, NbtAccounter.create(64L * 1024 * 1024));
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        // Close errors are ignored so closing never throws.
        try {
            this.channel.close();
        } catch (IOException ignored) {}
    }
}
