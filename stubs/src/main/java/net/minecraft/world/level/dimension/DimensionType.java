// Stand-in for net.minecraft.world.level.dimension.DimensionType: a dimension's height range and lighting.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height, int logicalHeight, boolean hasSkyLight, boolean hasCeiling,
                            float ambientLight) {

    /** Where a dimension's data lives in a save: the root, DIM-1, DIM1 or dimensions/namespace/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) return root;
        if (dimension.equals(Level.NETHER)) return root.resolve("DIM-1");
        if (dimension.equals(Level.END)) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }

    public enum Skybox {
        NONE,
        END
    }
}
