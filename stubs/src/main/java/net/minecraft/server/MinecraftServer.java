// Stand-in for net.minecraft.server.MinecraftServer: a game server: its save folder, world data, the levels of its dimensions and their clock.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer {
    private final Path worldFolder;
    private final WorldData worldData;
    /** One level per dimension: overworld, nether, end. */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    protected MinecraftServer(Path worldFolder, WorldData worldData, WorldOptions options) {
        this.worldFolder = worldFolder;
        this.worldData = worldData;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(dimension, options.seed()));
        }
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** One game tick: every level's time moves on by one; the overworld clock is shared by all. */
    public void tick() {
        for (ServerLevel level : levels.values()) {
            level.gameTime++;
            level.clockTime++;
        }
    }
}
