// Stand-in for net.minecraft.world.attribute.EnvironmentAttributeProbe: the environment values sampled at the camera.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeProbe {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    /** Forgets the sampled values. */
    public void reset() {
        values.clear();
    }

    /** Samples the level's attributes at a position. */
    public void tick(Level level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position.x, position.y, position.z);
        values.put(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, pos));
    }
}
