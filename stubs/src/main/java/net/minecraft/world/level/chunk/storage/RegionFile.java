// Stand-in for net.minecraft.world.level.chunk.storage.RegionFile: an Anvil region file (32x32 chunks of zlib NBT), read and rewritten whole.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/**
 * Layout: 1024 four-byte locations (3-byte sector offset, 1-byte sector count; 4096-byte sectors),
 * 1024 four-byte timestamps, then each chunk as a 4-byte length, a compression byte (1 gzip,
 * 2 zlib, 3 none) and the NBT, padded to whole sectors. Slot = (z & 31) * 32 + (x & 31).
 */
public final class RegionFile {
    private static final int SECTOR = 4096;

    private RegionFile() {
    }

    /** The file name of the region holding the chunk: r.X.Z.mca. */
    public static String fileName(ChunkPos pos) {
        return "r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca";
    }

    /** Every chunk the file holds, by position (region rx, rz); none when the file is missing. */
    public static Map<ChunkPos, CompoundTag> readAll(Path file, int rx, int rz) throws IOException {
        Map<ChunkPos, CompoundTag> chunks = new LinkedHashMap<>();
        if (!Files.isRegularFile(file)) return chunks;
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file));
        if (data.capacity() < 2 * SECTOR) return chunks;
        for (int slot = 0; slot < 1024; slot++) {
            int location = data.getInt(slot * 4);
            int offset = (location >>> 8) * SECTOR;
            if (location == 0 || offset + 5 > data.capacity()) continue;
            int length = data.getInt(offset);
            if (length <= 1 || offset + 4 + length > data.capacity()) continue;
            var raw = new ByteArrayInputStream(data.array(), offset + 5, length - 1);
            var in = switch (data.get(offset + 4)) {
                case 1 -> new GZIPInputStream(raw);
                case 2 -> new InflaterInputStream(raw);
                case 3 -> raw;
                default -> null;
            };
            if (in == null) continue;
            try (DataInputStream din = new DataInputStream(in)) {
                chunks.put(new ChunkPos((rx << 5) + (slot & 31), (rz << 5) + (slot >> 5)),
                        NbtIo.read(din, NbtAccounter.create(64L * 1024 * 1024)));
            }
        }
        return chunks;
    }

    /** Writes the chunks into the file (creating it and its folders), keeping the chunks it held at other positions. */
    public static void write(Path file, int rx, int rz, Map<ChunkPos, CompoundTag> chunks) throws IOException {
        Map<ChunkPos, CompoundTag> all = readAll(file, rx, rz);
        all.putAll(chunks);
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (Map.Entry<ChunkPos, CompoundTag> e : all.entrySet()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(zipped))) {
                NbtIo.write(e.getValue(), out);
            }
            int slot = ((e.getKey().z() & 31) << 5) | (e.getKey().x() & 31);
            int sectors = (zipped.size() + 5 + SECTOR - 1) / SECTOR;
            header.putInt(slot * 4, ((2 + body.size() / SECTOR) << 8) | sectors);
            header.putInt(SECTOR + slot * 4, now);
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(zipped.size() + 1);
            out.writeByte(2);
            zipped.writeTo(out);
            out.write(new byte[sectors * SECTOR - zipped.size() - 5]);
        }
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = Files.newOutputStream(temp)) {
            out.write(header.array());
            body.writeTo(out);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
