/*
 * Moves Voxy LOD data between a sending and a receiving client. On the export side it reads Voxy's
 * ID-mapping palette, lists level-0 section keys (optionally limited to bounds) and copies the raw
 * voxels of each 32^3 world section. On the import side, callers split that data into 16^3
 * chunk-sections with splitIntoChunkSections and build an IdTranslation from the sender palette
 * with buildTranslation. They then pass each chunk-section to importChunkSection, sharing one
 * occupiedMaskCache, which writes it only where no local non-air data exists. Each method looks up
 * the engine again through liveEngine, and every engine access is wrapped in holdRef/dropRef so
 * the world cannot be freed during the work.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import me.cortex.voxy.common.voxelization.VoxelizedSection;
import me.cortex.voxy.common.voxelization.WorldVoxilizedSectionMipper;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.WorldUpdater;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class VoxySectionBridge {
    /**
     * Position of a world section, used as the occupiedMaskCache key; record equality makes equal
     * coordinates hit the same cache entry.
     */
    record WorldSectionKey(int x, int y, int z) {
    }

    /**
     * One palette entry: packedKey carries a type in its top two bits and the sender-local ID in
     * its low 30 bits, and data is the serialized entry that buildTranslation decodes.
     */
    record MappingRow(int packedKey, byte[] data) {
    }

    /**
     * Sender-local to receiver-local ID maps; a missing key means that ID could not be translated.
     */
    record IdTranslation(Map<Integer, Integer> blockIds, Map<Integer, Integer> biomeIds) {
    }

    private static final int BLOCK_STATE_TYPE = 1;
    private static final int BIOME_TYPE = 2;
    /**
     * Splitting a packed key: 0x40000005 >>> 30 gives type 1 (block state), and 0x40000005 &
     * TYPE_MASK gives sender ID 5.
     */
    private static final int TYPE_SHIFT = 30;
    private static final int TYPE_MASK = 0x3FFFFFFF;
    /**
     * 262144 bytes, which equals one 32^3 section of 8-byte voxels (32768 * 8).
     */
    static final long EXPORT_BYTES_PER_SECTION = 64L * 64L * 64L;

    private VoxySectionBridge() {
    }

    /** Current Voxy world identifier, or null when there is no client level. */
    static WorldIdentifier currentWorldIdentifier(Minecraft minecraft) {
        return minecraft.level == null ? null : WorldIdentifier.of(minecraft.level);
    }

    /**
     * Acquires a reference on a Voxy world so it cannot be freed mid-operation.
     *
     * @return false when the world is being freed and must not be touched.
     */
    public static boolean holdRef(WorldEngine engine) {
        // An IllegalStateException from acquireRef is taken to mean the world is closing; a true
        // result must always be paired with dropRef.
        try {
            engine.acquireRef();
            return true;
        } catch (IllegalStateException closingWorld) {
            return false;
        }
    }

    public static void dropRef(WorldEngine engine) {
        // The exception is swallowed so that dropRef inside callers' finally blocks never replaces
        // their return value.
        try {
            engine.releaseRef();
        } catch (IllegalStateException alreadyFreed) {
            // The last reference was concurrently released, freeing the world.
            VoxyMapClient.LOGGER.debug("Voxy world was freed while VoxyMap still held a reference");
        }
    }

    /** Looks up the loaded Voxy world, or null when Voxy or the world is unavailable. */
    static WorldEngine liveEngine(WorldIdentifier worldId) {
        if (worldId == null) {
            return null;
        }
        VoxyInstance instance = VoxyCommon.getInstance();
        return instance == null ? null : instance.getNullable(worldId);
    }

    static List<MappingRow> exportMappings(WorldIdentifier worldId) {
        WorldEngine engine = liveEngine(worldId);
        // holdRef is only tried on a non-null engine, and when it fails no dropRef is owed, so the
        // early return sits outside the try.
        if (engine == null || !holdRef(engine)) {
            // An unavailable world gives an empty list, which callers cannot tell apart from a
            // world with no mappings.
            return List.of();
        }
        try {
            List<MappingRow> rows = new ArrayList<>();
            engine.storage.getIdMappingsData().forEach((key, data) -> rows.add(new MappingRow(key, data)));
            return rows;
        } finally {
            dropRef(engine);
        }
    }

    static long exportedSectionCount(WorldIdentifier worldId, MapShareBounds bounds) {
        WorldEngine engine = liveEngine(worldId);
        if (engine == null || !holdRef(engine)) {
            return 0;
        }
        try {
            // A one-element array lets the lambda increment the count; only level-0 positions are
            // walked, and null bounds counts every position.
            long[] count = {0};
            engine.storage.iteratePositions(0, key -> {
                if (bounds == null || bounds.containsSection(WorldEngine.getX(key), WorldEngine.getZ(key))) {
                    count[0]++;
                }
            });
            return count[0];
        } finally {
            dropRef(engine);
        }
    }

    static long[] exportedSectionKeys(WorldIdentifier worldId, MapShareBounds bounds, int limit) {
        WorldEngine engine = liveEngine(worldId);
        if (engine == null || !holdRef(engine)) {
            return new long[0];
        }
        try {
            LongArrayList keys = new LongArrayList();
            // Uses the same filter as exportedSectionCount, but stops adding once limit keys are
            // collected; the walk itself still visits every position, and a limit of 0 or less
            // yields an empty array.
            engine.storage.iteratePositions(0, key -> {
                if (keys.size() < limit
                        && (bounds == null || bounds.containsSection(WorldEngine.getX(key), WorldEngine.getZ(key)))) {
                    keys.add(key);
                }
            });
            return keys.toLongArray();
        } finally {
            dropRef(engine);
        }
    }

    /** Copies the raw packed voxels of one world section (32^3, YZX order), or null when absent. */
    static long[] exportSectionData(WorldIdentifier worldId, long sectionKey) {
        WorldEngine engine = liveEngine(worldId);
        if (engine == null || !holdRef(engine)) {
            return null;
        }
        try {
            // acquireIfExists does not create a section. The inner finally releases the section
            // before the outer one drops the engine reference, keeping the releases in the reverse
            // order of acquisition.
            WorldSection section = engine.acquireIfExists(sectionKey);
            if (section == null) {
                return null;
            }
            try {
                return section.copyData();
            } finally {
                section.release();
            }
        } finally {
            dropRef(engine);
        }
    }

    /**
     * Splits a 32^3 world-section into its eight 16^3 chunk-sections, ordered by
     * {@code chunkSectionIndex} (0=(0,0,0) .. 7=(1,1,1)).
     */
    static long[][] splitIntoChunkSections(long[] worldSectionData) {
        // The source index is y<<10|z<<5|x and the destination index is y<<8|z<<4|x. For x=17,
        // y=3, z=20, source 3729 goes to sub-section 3 at index 833. The input must hold at least
        // 32768 entries.
        long[][] result = new long[8][16 * 16 * 16];
        for (int y = 0; y < 32; y++) {
            for (int z = 0; z < 32; z++) {
                int rowBase = (y << 10) | (z << 5);
                for (int x = 0; x < 32; x++) {
                    long voxel = worldSectionData[rowBase | x];
                    // Same bit order as chunkSectionIndex: x half in bit 0, z half in bit 1, y
                    // half in bit 2.
                    int sub = (x >> 4) | ((z >> 4) << 1) | ((y >> 4) << 2);
                    int dstIdx = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
                    result[sub][dstIdx] = voxel;
                }
            }
        }
        return result;
    }

    /**
     * Bitmask (bit i = chunkSectionIndex i) of chunk-sections of a world section that hold
     * any non-air voxel. 0 when the world section is absent locally, 255 when the Voxy world
     * is unavailable.
     */
    static int occupiedChunkSectionMask(WorldIdentifier worldId, int x, int y, int z) {
        WorldEngine engine = liveEngine(worldId);
        if (engine == null || !holdRef(engine)) {
            // Reporting every chunk-section as occupied (0xFF) makes importChunkSection skip all
            // writes while the world cannot be inspected.
            return 0xFF;
        }
        try {
            WorldSection existing = engine.acquireIfExists(0, x, y, z);
            if (existing == null) {
                return 0;
            }
            try {
                long[] data = existing.copyData();
                return occupiedChunkSectionMask(data, Mapper::isAir);
            } finally {
                existing.release();
            }
        } finally {
            dropRef(engine);
        }
    }

    /**
     * Decodes each index back into x, z and y. For example, index 3729 is x=17, z=20, y=3, which
     * sets bit 3 (mask 0b1000). The whole array is scanned even after all eight bits are set.
     */
    static int occupiedChunkSectionMask(long[] worldSectionData, LongPredicate isAir) {
        int mask = 0;
        for (int index = 0; index < worldSectionData.length; index++) {
            if (!isAir.test(worldSectionData[index])) {
                int x = index & 31;
                int z = (index >> 5) & 31;
                int y = (index >> 10) & 31;
                mask |= 1 << chunkSectionIndex(x >> 4, y >> 4, z >> 4);
            }
        }
        return mask;
    }

    static int chunkSectionIndex(int halfX, int halfY, int halfZ) {
        // Only the lowest bit of each argument is used, so full chunk coordinates work: chunk (5,
        // 2, -1) gives 1 | (1<<1) | (0<<2) = 3.
        return halfX & 1 | ((halfZ & 1) << 1) | ((halfY & 1) << 2);
    }

    /** Translates sender-local voxel IDs into receiver-local IDs via the sender palette. */
    static IdTranslation buildTranslation(Minecraft minecraft, WorldIdentifier worldId,
            List<MappingRow> senderMappings) {
        // An empty translation makes every import that contains a non-air voxel return false.
        WorldEngine engine = liveEngine(worldId);
        if (engine == null || minecraft.level == null || !holdRef(engine)) {
            return new IdTranslation(Map.of(), Map.of());
        }

        try {
            Mapper mapper = engine.getMapper();
            Registry<Biome> biomeRegistry = minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME);
            Map<Integer, Integer> blockIds = new HashMap<>();
            Map<Integer, Integer> biomeIds = new HashMap<>();

            for (MappingRow row : senderMappings) {
                // The unsigned shift keeps the type in 0..3 even when the top bit is set.
                int type = row.packedKey() >>> TYPE_SHIFT;
                int senderId = row.packedKey() & TYPE_MASK;
                try {
                    if (type == BLOCK_STATE_TYPE) {
                        // The boolean array is an output flag for deserialize that is not read
                        // here.
                        Mapper.StateEntry entry = Mapper.StateEntry.deserialize(senderId, row.data(), new boolean[1]);
                        blockIds.put(senderId, mapper.getIdForBlockState(entry.state));
                    } else if (type == BIOME_TYPE) {
                        Mapper.BiomeEntry entry = Mapper.BiomeEntry.deserialize(senderId, row.data());
                        // Biome names that don't parse, or that are not in the local biome
                        // registry, produce no entry, so voxels using them become untranslatable.
                        Identifier biomeName = Identifier.tryParse(entry.biome);
                        if (biomeName == null) {
                            continue;
                        }
                        Holder<Biome> holder = biomeRegistry.get(biomeName).orElse(null);
                        if (holder != null) {
                            biomeIds.put(senderId, mapper.getIdForBiome(holder));
                        }
                    }
                } catch (RuntimeException invalidEntry) {
                    // Skip entries that cannot be decoded rather than aborting the whole translation.
                }
            }
            return new IdTranslation(blockIds, biomeIds);
        } finally {
            dropRef(engine);
        }
    }

    /**
     * Imports one chunk-section into local Voxy storage.
     *
     * @param occupiedMaskCache bitmask (bit i = chunkSectionIndex i) of occupied
     *                          chunk-sections per world-section position.
     * @return true when a section was actually written.
     */
    static boolean importChunkSection(WorldIdentifier worldId, int chunkX, int chunkY, int chunkZ,
            long[] senderLocalVoxels, IdTranslation translation, Map<WorldSectionKey, Integer> occupiedMaskCache) {
        WorldEngine engine = liveEngine(worldId);
        if (engine == null) {
            return false;
        }

        // The arithmetic shift floors negative values: chunks -2 and -1 both map to world section
        // -1.
        int wx = chunkX >> 1;
        int wy = chunkY >> 1;
        int wz = chunkZ >> 1;
        // Local storage is queried at most once per world section for each cache map; the lookup
        // takes its own engine reference inside occupiedChunkSectionMask.
        int occupied = occupiedMaskCache.computeIfAbsent(new WorldSectionKey(wx, wy, wz),
                key -> occupiedChunkSectionMask(worldId, key.x(), key.y(), key.z()));

        // Local data wins for chunk-sections that are present locally.
        if ((occupied & (1 << chunkSectionIndex(chunkX, chunkY, chunkZ))) != 0) {
            // Local data wins for chunk-sections that are present locally.
            return false;
        }

        VoxelizedSection section = VoxelizedSection.createEmpty().zero();
        section.setPosition(chunkX, chunkY, chunkZ);
        int nonAir = 0;
        for (int i = 0; i < senderLocalVoxels.length; i++) {
            long voxel = senderLocalVoxels[i];
            // Air voxels keep the sender's biome when it can be translated and fall back to biome
            // 0 otherwise, always with block 0.
            if (Mapper.isAir(voxel)) {
                // Keep the sender's air biome, but avoid inventing block IDs.
                Integer airBiomeId = translation.biomeIds().get(Mapper.getBiomeId(voxel));
                section.section[i] = Mapper.withBlockBiome(voxel, 0, airBiomeId == null ? 0 : airBiomeId);
                continue;
            }
            Integer blockId = translation.blockIds().get(Mapper.getBlockId(voxel));
            Integer biomeId = translation.biomeIds().get(Mapper.getBiomeId(voxel));
            // A single untranslatable non-air voxel abandons the whole chunk-section, and nothing
            // is written.
            if (blockId == null || biomeId == null) {
                // Do not invent a real block solely because a sender palette entry could not be translated.
                return false;
            }
            section.section[i] = Mapper.withBlockBiome(voxel, blockId, biomeId);
            nonAir++;
        }
        section.lvl0NonAirCount = nonAir;

        // The reference is taken only for the write. If the world started closing after the
        // lookup, the already-built section is dropped and false is returned.
        if (!holdRef(engine)) {
            return false;
        }
        try {
            // Build the mip levels before handing the section to Voxy's updater.
            WorldVoxilizedSectionMipper.mipSection(section, engine.getMapper());
            WorldUpdater.insertUpdate(engine, section);
        } finally {
            dropRef(engine);
        }
        return true;
    }
}
