// Stand-in for me.cortex.voxy.client.ICheekyClientChunkCache: a client chunk cache that hands out
// the chunk it holds at a position.
package me.cortex.voxy.client;

import net.minecraft.world.level.chunk.LevelChunk;

public interface ICheekyClientChunkCache {
    /** The chunk held at the position, or null. */
    LevelChunk voxy$cheekyGetChunk(int x, int z);
}
