// Stand-in for me.cortex.voxy.common.world.service.VoxelIngestService: live ingest of loaded
// chunks: each chunk's block states and biomes go into its world's LOD sections (at once, not queued).
package me.cortex.voxy.common.world.service;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldUpdater;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.chunk.LevelChunk;

public class VoxelIngestService {
    /** Ingests the chunk into the engine of its level's world; false when Voxy has none for it. */
    public static boolean tryAutoIngestChunk(LevelChunk chunk) {
        WorldEngine engine = WorldIdentifier.ofEngineNullable(chunk.getLevel());
        if (engine == null) {
            return false;
        }
        ingestChunk(engine, chunk);
        return true;
    }

    /** The ingest step that takes the target engine. */
    public static void ingestChunk(WorldEngine engine, LevelChunk chunk) {
        WorldUpdater.insertChunk(engine, chunk);
    }
}
