// Stand-in for me.cortex.voxy.common.world.service.VoxelIngestService: live ingest of loaded
// chunks into the LOD store (not done here: every chunk is refused).
package me.cortex.voxy.common.world.service;

import net.minecraft.world.level.chunk.LevelChunk;

public class VoxelIngestService {
    /** Whether the chunk was taken for ingest; false here, where chunks are not voxelized. */
    public static boolean tryAutoIngestChunk(LevelChunk chunk) {
        return false;
    }
}
