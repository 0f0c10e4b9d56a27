// Stand-in for net.minecraft.world.attribute.EnvironmentAttributeSystem: a level's environment attribute values, cached per tick.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class EnvironmentAttributeSystem {
    private final Level level;
    private final Map<EnvironmentAttribute<?>, Object> cache = new HashMap<>();
    private long cachedTick = Long.MIN_VALUE;

    public EnvironmentAttributeSystem(Level level) {
        this.level = level;
    }

    /** The attribute's value; the same everywhere in the level here, so the position is not used. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        if (level.getGameTime() != cachedTick) {
            cache.clear();
            cachedTick = level.getGameTime();
        }
        return (T) cache.computeIfAbsent(attribute, this::compute);
    }

    public synchronized void invalidateTickCache() {
        cache.clear();
    }

    private Object compute(EnvironmentAttribute<?> attribute) {
        if (attribute == EnvironmentAttributes.SKY_LIGHT_FACTOR) {
            // Sky darkness 0..11 maps onto 1..0.24.
            return 1.0F - level.getSkyDarken() / 11.0F * 0.76F;
        }
        throw new IllegalArgumentException("Unknown environment attribute " + attribute);
    }
}
