// Stand-in for net.minecraft.world.level.chunk.EmptyLevelChunk: a placeholder for a chunk that is not loaded; all air, ignores changes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return null;
    }
}
