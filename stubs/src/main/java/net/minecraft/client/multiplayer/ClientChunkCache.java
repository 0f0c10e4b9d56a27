// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache: the client level's loaded chunks, looked up by chunk x/z (also through the lookup Voxy's mixin adds).
package net.minecraft.client.multiplayer;

import me.cortex.voxy.client.ICheekyClientChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache implements ICheekyClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The loaded chunk; a missing one is null, or an empty placeholder when {@code load} asks for one. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = level.chunks.get(pos);
        return chunk == null && load ? new EmptyLevelChunk(level, pos) : chunk;
    }

    public boolean hasChunk(int x, int z) {
        return level.chunks.containsKey(new ChunkPos(x, z));
    }

    @Override
    public LevelChunk voxy$cheekyGetChunk(int x, int z) {
        return level.chunks.get(new ChunkPos(x, z));
    }
}
