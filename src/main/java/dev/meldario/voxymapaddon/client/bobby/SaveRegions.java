package dev.meldario.voxymapaddon.client.bobby;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Finds the Anvil region directories of the singleplayer save that is currently open.
 */
public final class SaveRegions {
    private SaveRegions() {
    }

    /** The region folder of one dimension in the given save, or null when it has none. */
    public static Path regionDir(WorldKey key) {
        // Null outside the open singleplayer world, or when the dimension has no region folder.
        Path root = root(key);
        if (root == null) {
            return null;
        }
        Path dir = DimensionType.getStorageFolder(ResourceKey.create(Registries.DIMENSION, key.dimension()), root)
                .resolve("region");
        return Files.isDirectory(dir) ? dir : null;
    }

    /**
     * The dimensions found under the save's {@code dimensions/<namespace>/<name>} folders. Only
     * dimensions that have an Anvil region folder are returned.
     */
    public static Map<Identifier, Path> dimensions(WorldKey here) {
        // Keeps the order in which the folders were listed.
        Map<Identifier, Path> out = new LinkedHashMap<>();
        Path root = root(here);
        if (root == null) {
            return out;
        }
        Path dims = root.resolve("dimensions");
        if (!Files.isDirectory(dims)) {
            return out;
        }
        try (Stream<Path> namespaces = Files.list(dims)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                if (!Files.isDirectory(ns)) {
                    continue;
                }
                try (Stream<Path> paths = Files.list(ns)) {
                    for (Path dim : (Iterable<Path>) paths::iterator) {
                        // Folder names that do not parse as an identifier are skipped.
                        Identifier id = Identifier.tryParse(ns.getFileName() + ":" + dim.getFileName());
                        if (id == null) {
                            continue;
                        }
                        // Reuses the server, host and seed of here, so root() accepts the key for
                        // the same save.
                        Path region = regionDir(new WorldKey(here.server(), here.host(), here.seedHash(), id));
                        if (region != null) {
                            out.put(id, region);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * The save folder when the key belongs to the open singleplayer world, otherwise null.
     */
    private static Path root(WorldKey key) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ClientLevel level = mc.level;
        if (server == null || level == null) {
            return null;
        }
        // The key must carry the open save's level name and the current level's seed hash.
        // Multiplayer and other saves give null.
        if (!key.server().equals(server.getWorldData().getLevelName())
                || key.seedHash() != WorldKey.seedHash(level)) {
            return null;
        }
        return server.getWorldPath(LevelResource.ROOT);
    }
}
