// Stand-in for net.minecraft.world.entity.EntityType: a kind of entity with its size and eye height.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    private final String id;
    final float width;
    final float height;
    final float eyeHeight;

    public EntityType(String id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    @Override
    public String toString() {
        return id;
    }
}
