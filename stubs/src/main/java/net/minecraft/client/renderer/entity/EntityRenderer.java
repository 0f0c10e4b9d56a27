// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: draws one kind of entity from its extracted render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState(T entity, float partialTick);
}
