// Stand-in for net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity renderer extracted for a frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
