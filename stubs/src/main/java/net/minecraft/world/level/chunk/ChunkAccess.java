// Stand-in for net.minecraft.world.level.chunk.ChunkAccess: a 16-wide column of sections over a level's height.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final int minSectionY;

    /** minY and height are whole sections (multiples of 16); every section starts as air in one biome. */
    protected ChunkAccess(ChunkPos chunkPos, int minY, int height, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.minSectionY = minY >> 4;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinSectionY() {
        return minSectionY;
    }

    public int getMinY() {
        return minSectionY << 4;
    }

    /** The block at a position; x and z are taken within the chunk, heights outside the chunk read as air. */
    public BlockState getBlockState(BlockPos pos) {
        int index = (pos.getY() >> 4) - minSectionY;
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The column's height of the given kind at local x and z: one above its highest block of that kind, or minY. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            LevelChunkSection section = sections[i];
            if (section.hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (counts(type, section.getBlockState(x & 15, y, z & 15))) return ((minSectionY + i) << 4) + y + 1;
            }
        }
        return getMinY();
    }

    private static boolean counts(Heightmap.Types type, BlockState state) {
        return switch (type) {
            case WORLD_SURFACE -> !state.isAir();
            case MOTION_BLOCKING_NO_LEAVES -> (!state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                    || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES);
        };
    }

    /** The biome of a 4x4x4 cell given in quart coordinates; heights outside the chunk use the nearest section. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int index = Math.max(0, Math.min(sections.length - 1, (quartY >> 2) - minSectionY));
        return sections[index].getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }
}
