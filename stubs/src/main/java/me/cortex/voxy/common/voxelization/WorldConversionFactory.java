// Stand-in for me.cortex.voxy.common.voxelization.WorldConversionFactory: turns a chunk section's
// block states and biomes into a voxelized section of the world's ids (no light is kept).
package me.cortex.voxy.common.voxelization;

import me.cortex.voxy.common.world.other.Mapper;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class WorldConversionFactory {
    /** Fills level 0 of {@code out} (cleared first) from the section and returns it; air is block id 0. */
    public static VoxelizedSection convert(VoxelizedSection out, Mapper mapper, LevelChunkSection section) {
        out.zero();
        int[] biomes = new int[64];
        for (int cell = 0; cell < 64; cell++) {
            biomes[cell] = mapper.getIdForBiome(section.getNoiseBiome(cell & 3, cell >> 4, (cell >> 2) & 3));
        }
        BlockState last = null;
        int lastId = 0;
        int nonAir = 0;
        for (int i = 0; i < 4096; i++) {
            int x = i & 15;
            int z = (i >> 4) & 15;
            int y = i >> 8;
            BlockState state = section.getBlockState(x, y, z);
            if (state != last) {
                last = state;
                lastId = state.isAir() ? 0 : mapper.getIdForBlockState(state);
            }
            if (lastId != 0) nonAir++;
            out.section[i] = Mapper.withBlockBiome(0L, lastId, biomes[(y >> 2) << 4 | (z >> 2) << 2 | x >> 2]);
        }
        out.lvl0NonAirCount = nonAir;
        return out;
    }
}
