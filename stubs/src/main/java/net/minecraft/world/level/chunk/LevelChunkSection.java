// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of block states and its 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Indexed y * 256 + z * 16 + x; null while the section is all air (most of the sky is). */
    private BlockState[] states;
    /** Indexed y * 16 + z * 4 + x, in biome cells. */
    private final Holder<Biome>[] biomes;
    private int nonAir;

    @SuppressWarnings("unchecked")
    public LevelChunkSection(Holder<Biome> biome) {
        this.biomes = new Holder[64];
        Arrays.fill(biomes, biome);
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[y << 8 | z << 4 | x];
    }

    /** Local coordinates 0..15; returns the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = y << 8 | z << 4 | x;
        if (states == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        BlockState old = states[index];
        states[index] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    /** Local cell coordinates 0..3. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[y << 4 | z << 2 | x];
    }

    /** Local cell coordinates 0..3; the world generator sets each cell's biome. */
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[y << 4 | z << 2 | x] = biome;
    }
}
