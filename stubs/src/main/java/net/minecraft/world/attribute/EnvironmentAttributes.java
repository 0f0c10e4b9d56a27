// Stand-in for net.minecraft.world.attribute.EnvironmentAttributes: the environment attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** How much of the sky's light reaches the world: 1 by day, 0.24 at night. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("minecraft:visual/sky_light_factor");

    private EnvironmentAttributes() {
    }
}
