// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPresets: the world types a new world can be made with.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    /** The default world type: overworld, nether and end. */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return new WorldDimensions(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
    }
}
