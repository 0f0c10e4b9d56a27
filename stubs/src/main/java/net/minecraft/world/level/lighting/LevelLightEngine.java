// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine: a level's light, worked out on demand from its blocks.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sky light falls straight down and each block it passes takes off its light dampening; block
 * light is the brightest light-giving block nearby less one per block of (taxicab) distance,
 * without occlusion. Both are simplifications of the game's flood fill.
 */
public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    /** Light of a layer at a position, 0..15. */
    public int getLightValue(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight(pos) : blockLight(pos);
    }

    private int skyLight(BlockPos pos) {
        if (!level.dimensionType().hasSkyLight()) return 0;
        LevelChunk chunk = level.chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null) return 15;
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX() & 15, pos.getZ() & 15);
        int light = 15;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = top - 1; y >= pos.getY() && light > 0; y--) {
            BlockState state = chunk.getBlockState(at.set(pos.getX(), y, pos.getZ()));
            light -= state.getLightDampening();
        }
        return Math.max(0, light);
    }

    private int blockLight(BlockPos pos) {
        int best = 0;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                LevelChunk chunk = level.chunks.get(new ChunkPos(cx + dx, cz + dz));
                if (chunk == null) continue;
                for (BlockPos source : chunk.getLightSources()) {
                    int distance = Math.abs(source.getX() - pos.getX()) + Math.abs(source.getY() - pos.getY())
                            + Math.abs(source.getZ() - pos.getZ());
                    best = Math.max(best, chunk.getBlockState(source).getLightEmission() - distance);
                }
            }
        }
        return best;
    }
}
