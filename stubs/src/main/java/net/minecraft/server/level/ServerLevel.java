// Stand-in for net.minecraft.server.level.ServerLevel: a dimension's world on the server, which knows the world seed.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;

public class ServerLevel extends Level {
    private final long seed;

    public ServerLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, BiomeManager.obfuscateSeed(seed));
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }
}
