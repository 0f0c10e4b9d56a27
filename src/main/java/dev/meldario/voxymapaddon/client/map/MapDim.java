package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** Vertical and lighting parameters of a map dimension, read from the client's dimension registry. */
public record MapDim(Identifier id, int minY, int height, int logicalHeight, boolean hasSky,
                     boolean ceiling, float ambientLight) {

    /** From the currently-joined level's dimension type. */
    public static MapDim of(ClientLevel level) {
        var type = level.dimensionType();
        return new MapDim(level.dimension().identifier(), level.getMinY(), level.getHeight(),
                type.logicalHeight(), type.hasSkyLight(), type.hasCeiling(), type.ambientLight());
    }

    /** A specific dimension: the joined level's own when it matches, otherwise looked up in the
     *  client's registry; falls back to nether-, end- or overworld-like parameters for unknown types. */
    public static MapDim forDimension(ClientLevel level, Identifier id) {
        // When the id is the joined level's own, the live level supplies the values, so minY and
        // height match what that level reports.
        if (level.dimension().identifier().equals(id)) return of(level);
        Registry<DimensionType> registry = level.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE);
        DimensionType type = registry.get(ResourceKey.create(Registries.DIMENSION_TYPE, id))
                .map(holder -> holder.value()).orElse(null);
        if (type == null) {
            // Unknown dimension: pick a lookalike by name.
            String path = id.getPath();
            // Matching is by substring of the path, and "nether" is tested before "end". A custom
            // path such as "deep_end" gets End parameters, and anything unmatched gets overworld
            // parameters.
            ResourceKey<DimensionType> like = path.contains("nether")
                    ? ResourceKey.create(Registries.DIMENSION_TYPE, Level.NETHER.identifier())
                    : path.contains("end")
                    ? ResourceKey.create(Registries.DIMENSION_TYPE, Level.END.identifier())
                    : ResourceKey.create(Registries.DIMENSION_TYPE, Level.OVERWORLD.identifier());
            // If the lookalike is also missing from the registry, the joined level's own type is
            // used, so type is never null below.
            type = registry.get(like).map(holder -> holder.value()).orElse(level.dimensionType());
        }
        return new MapDim(id, type.minY(), type.height(), type.logicalHeight(), type.hasSkyLight(),
                type.hasCeiling(), type.ambientLight());
    }

    /**
     * Exclusive top: minY -64 with height 384 gives 320, one above the highest block.
     */
    public int maxY() { return minY + height; }
    /**
     * Compares the id only, so a custom dimension with overworld-like parameters still answers
     * false.
     */
    public boolean overworld() { return Level.OVERWORLD.identifier().equals(id); }
    public boolean nether() { return Level.NETHER.identifier().equals(id); }
}
