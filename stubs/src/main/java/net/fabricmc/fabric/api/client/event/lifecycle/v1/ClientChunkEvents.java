// Stand-in for net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents: the chunk-loaded event.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Only CHUNK_LOAD exists in this stub, while Fabric API also offers CHUNK_UNLOAD.
 */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (level, chunk) -> {
        for (Load listener : listeners) listener.onChunkLoad(level, chunk);
    });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
