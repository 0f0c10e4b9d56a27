// Stand-in for net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level, which blocks can be set in.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    /** Positions of the blocks that give off light, for the level's block light. */
    private final Set<BlockPos> lightSources = new LinkedHashSet<>();
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight(), level.getUncachedNoiseBiome(pos.x() << 2, 0, pos.z() << 2));
        this.level = level;
    }

    /** The level the chunk was made for. */
    public Level getLevel() {
        return level;
    }

    /** Sets a block (world or local x and z); returns the state that was there, or null when the height is outside the chunk. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = (pos.getY() >> 4) - getMinSectionY();
        if (index < 0 || index >= sections.length) return null;
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        BlockPos at = new BlockPos((chunkPos.x() << 4) + (pos.getX() & 15), pos.getY(), (chunkPos.z() << 4) + (pos.getZ() & 15));
        synchronized (lightSources) {
            lightSources.remove(at);
            if (state.getLightEmission() > 0) lightSources.add(at);
        }
        return old;
    }

    /** The world positions of light-giving blocks in this chunk. */
    public List<BlockPos> getLightSources() {
        synchronized (lightSources) {
            return List.copyOf(lightSources);
        }
    }
}
