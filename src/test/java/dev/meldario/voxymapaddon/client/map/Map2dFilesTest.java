/*
 * Unit tests for the 2D map's on-disk formats. They cover the region store, which keeps three
 * pixel levels and a height array per region, its overview files, and the reader for Anvil-style
 * chunk region files. Each test writes to a temporary folder. Intact files must read back
 * identically, while truncated, scrambled or badly declared data must read as null.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Map2dFilesTest {

    @TempDir
    Path dir;

    /**
     * Builds a side-by-side opaque pixel array whose colour is the index times the seed, masked to
     * 24 bits. Index 2 with seed 31 gives 0xFF00003E, so each level's content differs.
     */
    private static int[] pixels(int side, int seed) {
        int[] px = new int[side * side];
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (i * seed) & 0xFFFFFF;
        return px;
    }

    @Test
    void storeRoundTripsEveryLevelAndTheTops() throws IOException {
        Map2dStore store = new Map2dStore(dir, 7);
        int[] lvl0 = pixels(512, 31), lvl1 = pixels(256, 17), lvl2 = pixels(128, 5);
        short[] tops = new short[512 * 512];
        // Heights cycle from -64 to 32, so negative values are included.
        for (int i = 0; i < tops.length; i++) tops[i] = (short) (i % 97 - 64);
        store.writeRegion(-1, 2, 1234L, lvl0, lvl1, lvl2, tops);

        // The true flag asks for a full region, which passes because level 0 was written.
        assertEquals(1234L, store.regionStamp(-1, 2, true));
        assertArrayEquals(lvl0, store.readRegionLevel(-1, 2, 0));
        assertArrayEquals(lvl1, store.readRegionLevel(-1, 2, 1));
        assertArrayEquals(lvl2, store.readRegionLevel(-1, 2, 2));
        assertArrayEquals(tops, store.readTops(-1, 2));
        // A store opened with 8 instead of 7 treats the same file as stale and answers -1.
        assertEquals(-1L, new Map2dStore(dir, 8).regionStamp(-1, 2), "another signature is stale");

        // Only level 2 is written; the null levels and heights are left out.
        store.writeRegion(0, 0, 9L, null, null, lvl2, null);
        assertEquals(9L, store.regionStamp(0, 0));
        // Without level 0 the full check fails even though the plain stamp reads back.
        assertEquals(-1L, store.regionStamp(0, 0, true), "a region without level 0 is not full");
        assertNull(store.readRegionLevel(0, 0, 0));
    }

    @Test
    void damagedStoreFilesReadAsMissing() throws IOException {
        Map2dStore store = new Map2dStore(dir, 7);
        store.writeRegion(3, 4, 1L, pixels(512, 3), null, pixels(128, 3), null);
        Path file = dir.resolve("r.3.4.vm2");
        byte[] bytes = Files.readAllBytes(file);
        // Cutting the file to half its length must leave level 0 unreadable rather than throwing.
        Files.write(file, java.util.Arrays.copyOf(bytes, bytes.length / 2));
        assertNull(store.readRegionLevel(3, 4, 0));

        store.writeOverview(1, 0, 0, pixels(128, 9));
        Path overview = dir.resolve("o.1.0.0.vm2");
        byte[] o = Files.readAllBytes(overview);
        // Every byte from index 12 on is XORed with 0x5A, while the first 12 bytes stay as
        // written.
        for (int i = 12; i < o.length; i++) o[i] ^= 0x5A;
        Files.write(overview, o);
        assertNull(store.readOverview(1, 0, 0));
    }

    /** One chunk's NBT, {"Status": "minecraft:full"}, zlib-compressed as in an Anvil region. */
    private static byte[] chunkPayload() throws IOException {
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(nbt))) {
            // In the NBT encoding, tag type 10 opens the unnamed root compound, type 8 is a string
            // entry named Status, and type 0 closes the compound.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(8);
            out.writeUTF("Status");
            out.writeUTF("minecraft:full");
            out.writeByte(0);
        }
        return nbt.toByteArray();
    }

    private static byte[] region(int slot, byte[] payload, int declaredLength) {
        // Builds three 4096-byte sectors: the first two are the Anvil header tables and sector 2
        // holds the chunk.
        ByteBuffer file = ByteBuffer.allocate(3 * 4096);
        // The slot's location entry packs sector offset 2 into the upper three bytes and a sector
        // count of 1 into the low byte.
        file.putInt(slot * 4, (2 << 8) | 1);
        file.position(2 * 4096);
        // The chunk begins with its declared length, then compression type 2 (zlib), then the
        // payload. The declared length counts the type byte, hence payload length plus one for the
        // good file.
        file.putInt(declaredLength).put((byte) 2).put(payload);
        return file.array();
    }

    @Test
    void regionFileReadsAChunkAndRefusesADamagedOne() throws IOException {
        byte[] payload = chunkPayload();
        Path good = dir.resolve("r.0.0.mca");
        Files.write(good, region(33, payload, payload.length + 1));
        try (Map2dRegionFile file = Map2dRegionFile.open(good)) {
            CompoundTag tag = file.read(33);
            assertEquals("minecraft:full", tag.getStringOr("Status", "missing"));
            // Slot 34's location entry was never set, so it reads as empty.
            assertNull(file.read(34), "an empty slot");
        }

        Path truncated = dir.resolve("r.0.1.mca");
        // 5000 exceeds the 4096 bytes left after sector 2 of the 12288-byte file.
        Files.write(truncated, region(33, payload, 5000));
        try (Map2dRegionFile file = Map2dRegionFile.open(truncated)) {
            assertNull(file.read(33), "a length past the file's end");
        }

        Path corrupt = dir.resolve("r.0.2.mca");
        byte[] broken = payload.clone();
        // Flipping bits in bytes 3 and 4 of the compressed stream keeps it from inflating.
        broken[3] ^= 0x7F;
        broken[4] ^= 0x7F;
        Files.write(corrupt, region(33, broken, broken.length + 1));
        try (Map2dRegionFile file = Map2dRegionFile.open(corrupt)) {
            assertNull(file.read(33), "bytes that do not inflate");
        }
    }
}
