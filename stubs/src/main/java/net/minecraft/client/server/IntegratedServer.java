// Stand-in for net.minecraft.client.server.IntegratedServer: the in-process server of a singleplayer world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, WorldData worldData, WorldOptions options) {
        super(worldFolder, worldData, options);
    }
}
