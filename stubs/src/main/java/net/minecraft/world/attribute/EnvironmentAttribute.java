// Stand-in for net.minecraft.world.attribute.EnvironmentAttribute: a named quantity of the surroundings (such as sky light).
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final String name;

    EnvironmentAttribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
