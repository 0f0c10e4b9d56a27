// Stand-in for net.minecraft.world.phys.HitResult: the outcome of a ray cast.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK
    }
}
