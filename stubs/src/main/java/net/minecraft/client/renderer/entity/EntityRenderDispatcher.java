// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher: the entity renderers, by entity type.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new ConcurrentHashMap<>();

    /** The renderer of the entity's type, or null when none is registered. */
    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        return renderers.get(entity.getType());
    }
}
