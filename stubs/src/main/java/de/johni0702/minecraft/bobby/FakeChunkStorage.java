// Stand-in for Bobby's chunk cache (de.johni0702.minecraft.bobby.FakeChunkStorage): chunks the client
// unloads are kept in region files under .bobby/<server>/<seed>/<namespace>/<dimension>/.
package de.johni0702.minecraft.bobby;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

public final class FakeChunkStorage {
    private FakeChunkStorage() {
    }

    /**
     * The cache folder of a dimension: the server's address (the save's name in singleplayer) with
     * characters other than letters, digits, '.' and '-' as '_', then the level's biome zoom seed.
     */
    public static Path folder(Minecraft mc, ResourceKey<Level> dimension, long seedHash) {
        String server = mc.getSingleplayerServer() != null ? mc.getSingleplayerServer().getWorldData().getLevelName()
                : mc.getCurrentServer() != null ? mc.getCurrentServer().ip : "unknown";
        return mc.gameDirectory.toPath().resolve(".bobby").resolve(server.replaceAll("[^\\p{L}\\p{N}.-]", "_"))
                .resolve(Long.toString(seedHash)).resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }

    /** Saves the unloaded chunks of one dimension, each region file written once. */
    public static void save(Minecraft mc, ResourceKey<Level> dimension, long seedHash, Collection<LevelChunk> chunks) {
        Map<String, Map<ChunkPos, CompoundTag>> byRegion = new HashMap<>();
        for (LevelChunk chunk : chunks) {
            byRegion.computeIfAbsent(RegionFile.fileName(chunk.getPos()), name -> new HashMap<>())
                    .put(chunk.getPos(), SerializableChunkData.write(chunk));
        }
        Path dir = folder(mc, dimension, seedHash);
        byRegion.forEach((name, regionChunks) -> {
            ChunkPos any = regionChunks.keySet().iterator().next();
            try {
                RegionFile.write(dir.resolve(name), any.x() >> 5, any.z() >> 5, regionChunks);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not cache chunks in " + dir.resolve(name), e);
            }
        });
    }
}
