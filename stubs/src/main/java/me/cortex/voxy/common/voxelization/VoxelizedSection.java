// Stand-in for me.cortex.voxy.common.voxelization.VoxelizedSection: one 16x16x16 chunk section as
// packed voxels plus its mip levels (8^3, 4^3, 2^3, 1), ready to go into the LOD store.
package me.cortex.voxy.common.voxelization;

import java.util.Arrays;

public class VoxelizedSection {
    /** Start of each level's voxels in {@link #section}: level 0 is 16^3, index (y << 8) | (z << 4) | x. */
    static final int[] LEVEL_OFFSET = {0, 4096, 4096 + 512, 4096 + 512 + 64, 4096 + 512 + 64 + 8};

    public final long[] section = new long[4096 + 512 + 64 + 8 + 1];
    public int lvl0NonAirCount;
    /** Chunk section coordinates. */
    public int x;
    public int y;
    public int z;

    public static VoxelizedSection createEmpty() {
        return new VoxelizedSection();
    }

    /** Clears every voxel to 0 (air) and the count; returns this section. */
    public VoxelizedSection zero() {
        Arrays.fill(section, 0L);
        lvl0NonAirCount = 0;
        return this;
    }

    public VoxelizedSection setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** The voxel at level {@code lvl} (edge 16 >> lvl). */
    public long get(int lvl, int x, int y, int z) {
        return section[index(lvl, x, y, z)];
    }

    static int index(int lvl, int x, int y, int z) {
        int bits = 4 - lvl;
        return LEVEL_OFFSET[lvl] + ((((y << bits) | z) << bits) | x);
    }
}
