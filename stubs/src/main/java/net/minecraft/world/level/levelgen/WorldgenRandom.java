// Stand-in for net.minecraft.world.level.levelgen.WorldgenRandom: seeded randoms of world generation.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom {
    private WorldgenRandom() {
    }

    /** The random that decides whether a chunk is a slime chunk, seeded from the world seed and the chunk position. */
    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long seed, long salt) {
        return RandomSource.create(seed
                + (int) (chunkX * chunkX * 4987142)
                + (int) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L
                + (int) (chunkZ * 389711)
                ^ salt);
    }
}
