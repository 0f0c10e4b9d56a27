package dev.meldario.voxymapaddon.client.map;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Reads block states out of Voxy's stored level-0 world sections. Each 32³ Voxy section covers
/// 2×2×2 chunk sections; sections are acquired with `acquireIfExists` and released again before
/// returning. Linkage or runtime failures from Voxy yield `null` instead of propagating.
public final class VoxyWorldData {

    public static final int API_VERSION = 2;

    /// 16³ section plus one block on every side.
    public static final int PADDED_SIZE = 18;
    private static final int PADDED_VOLUME = PADDED_SIZE * PADDED_SIZE * PADDED_SIZE;

    private VoxyWorldData() {}

    /// `true` when all 4 096 voxels of the 16³ quarter of a 32³ Voxy section are air.
    /// `quarterX/Y/Z` are 0/1; the raw array layout is `(y << 10) | (z << 5) | x`.
    static boolean emptyQuarter(long[] quarter, int quarterX, int quarterY, int quarterZ) {
        // Quarter 1 starts at offset 16 inside the 32³ section.
        int x0 = quarterX << 4;
        int y0 = quarterY << 4;
        int z0 = quarterZ << 4;
        for (int dy = 0; dy < 16; dy++) {
            for (int dz = 0; dz < 16; dz++) {
                int base = ((y0 + dy) << 10) | ((z0 + dz) << 5) | x0;
                for (int dx = 0; dx < 16; dx++) {
                    if (!Mapper.isAir(quarter[base + dx])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /// Samples the 18³ cube around the 16³ chunk section at the given section coordinates, indexed
    /// `y`, then `z`, then `x`. Entries inside Voxy sections that are not stored stay `null`.
    /// Returns `null` when Voxy is unavailable, the containing section is missing, the chunk section
    /// is entirely air, or Voxy fails.
    public static BlockState[] chunkSectionPadded(Level level, int sectionX, int sectionY, int sectionZ) {
        if (level == null) {
            return null;
        }
        WorldEngine engine = WorldIdentifier.ofEngineNullable(level);
        if (engine == null || !VoxySectionBridge.holdRef(engine)) {
            return null;
        }
        WorldSection[] held = new WorldSection[8];
        try {
            // The origin sits one block below the section on each axis to make room for the
            // padding. For example, sectionX = 3 gives originX = 47, and sectionX = 0 gives
            // originX = -1.
            int originX = (sectionX << 4) - 1;
            int originY = (sectionY << 4) - 1;
            int originZ = (sectionZ << 4) - 1;
            // This is the lowest Voxy section the padded cube touches. It uses an arithmetic
            // shift, so -1 >> 5 = -1. An 18-block span crosses at most two 32-block sections per
            // axis, so every index below fits 0..7 with one bit per axis.
            int loX = originX >> 5;
            int loY = originY >> 5;
            int loZ = originZ >> 5;
            long[][] rawByIndex = new long[8][];
            boolean[] triedByIndex = new boolean[8];
            // The chunk section lies inside Voxy section (sectionX >> 1, sectionY >> 1, sectionZ
            // >> 1). Its slot follows the same bit layout as idx below.
            int parentIndex = ((sectionX >> 1) - loX) | (((sectionZ >> 1) - loZ) << 1) | (((sectionY >> 1) - loY) << 2);
            held[parentIndex] = engine.acquireIfExists(0, sectionX >> 1, sectionY >> 1, sectionZ >> 1);
            triedByIndex[parentIndex] = true;
            if (held[parentIndex] == null) {
                return null;
            }
            rawByIndex[parentIndex] = held[parentIndex]._unsafeGetRawDataArray();
            // An all-air chunk section returns null before any allocation. The padding is not
            // looked at.
            if (emptyQuarter(rawByIndex[parentIndex], sectionX & 1, sectionY & 1, sectionZ & 1)) {
                return null;
            }
            Mapper mapper = engine.getMapper();
            BlockState fallback = Blocks.AIR.defaultBlockState();
            var blocks = new BlockState[PADDED_VOLUME];
            // Remembers the last converted block id, so runs of the same block skip the mapper
            // lookup.
            int cachedId = -1;
            BlockState cachedState = fallback;
            int out = 0;
            for (int dy = 0; dy < PADDED_SIZE; dy++) {
                int y = originY + dy;
                for (int dz = 0; dz < PADDED_SIZE; dz++) {
                    int z = originZ + dz;
                    for (int dx = 0; dx < PADDED_SIZE; dx++) {
                        int x = originX + dx;
                        int idx = ((x >> 5) - loX) | (((z >> 5) - loZ) << 1) | (((y >> 5) - loY) << 2);
                        // Each neighbouring Voxy section is acquired at most once, even when it
                        // does not exist. A missing one leaves its entries null.
                        if (!triedByIndex[idx]) {
                            triedByIndex[idx] = true;
                            held[idx] = engine.acquireIfExists(0, x >> 5, y >> 5, z >> 5);
                            rawByIndex[idx] = held[idx] == null ? null : held[idx]._unsafeGetRawDataArray();
                        }
                        long[] raw = rawByIndex[idx];
                        if (raw != null) {
                            // Masking with 31 gives the local coordinate within the Voxy section,
                            // also for negative coordinates: -1 & 31 = 31.
                            long blockState = raw[((y & 31) << 10) | ((z & 31) << 5) | (x & 31)];
                            if (Mapper.isAir(blockState)) {
                                blocks[out] = fallback;
                            } else {
                                int blockId = Mapper.getBlockId(blockState);
                                if (blockId != cachedId) {
                                    BlockState converted = mapper.getBlockStateFromBlockId(blockId);
                                    cachedState = converted == null ? fallback : converted;
                                    cachedId = blockId;
                                }
                                blocks[out] = cachedState;
                            }
                        }
                        out++;
                    }
                }
            }
            return blocks;
        } catch (LinkageError | RuntimeException error) {
            return null;
        } finally {
            // This runs on every exit, including the early null returns. It releases each acquired
            // section and balances the successful holdRef.
            for (WorldSection section : held) {
                if (section != null) {
                    section.release();
                }
            }
            VoxySectionBridge.dropRef(engine);
        }
    }

}
