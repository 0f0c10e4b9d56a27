// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer: a living entity's model and the texture it is drawn with.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class LivingEntityRenderer<T extends Entity, M extends Model<?>> extends EntityRenderer<T, LivingEntityRenderState> {
    private final M model;
    private final Identifier texture;

    public LivingEntityRenderer(M model, Identifier texture) {
        this.model = model;
        this.texture = texture;
    }

    @Override
    public LivingEntityRenderState createRenderState(T entity, float partialTick) {
        return new LivingEntityRenderState();
    }

    public M getModel() {
        return model;
    }

    /**
     * Every state gets the one texture given at construction, whereas the game's living-entity
     * renderers each choose their texture from the state.
     */
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return texture;
    }
}
