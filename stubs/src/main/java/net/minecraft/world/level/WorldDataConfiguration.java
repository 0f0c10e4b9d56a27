// Stand-in for net.minecraft.world.level.WorldDataConfiguration: which data packs and features a world uses (only the default here).
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }
}
