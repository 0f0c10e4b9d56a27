// Stand-in for me.cortex.voxy.client.core.VoxyRenderSystem: Voxy's renderer for one world (render
// distance, viewports, model service); its GL passes draw nothing here.
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.model.ModelBakerySubsystem;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.ViewportSelector;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICViewport;
import me.cortex.voxy.common.world.WorldEngine;

import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.joml.Matrix4fc;

public class VoxyRenderSystem {
    private final WorldEngine world;
    private final ModelBakerySubsystem modelService = new ModelBakerySubsystem();
    private final ViewportSelector viewportSelector = new ViewportSelector(MDICViewport::new);
    private float renderDistance;

    public VoxyRenderSystem(WorldEngine world, float renderDistance) {
        this.world = world;
        this.renderDistance = renderDistance;
    }

    public void setRenderDistance(float renderDistance) {
        this.renderDistance = renderDistance;
    }

    /** Fills the selected viewport with the view to render and returns it. */
    public Viewport<?> setupViewport(Matrix4fc projection, Matrix4fc modelView, FogParameters fog,
            int width, int height, double cameraX, double cameraY, double cameraZ) {
        Viewport<?> viewport = viewportSelector.getViewport();
        viewport.projection.set(projection);
        viewport.modelView.set(modelView);
        viewport.width = width;
        viewport.height = height;
        viewport.cameraX = cameraX;
        viewport.cameraY = cameraY;
        viewport.cameraZ = cameraZ;
        viewport.properties = RenderProperties.getRenderProperties();
        return viewport;
    }

    /** Draws the opaque terrain of the viewport into the given framebuffers (nothing here). */
    public void renderOpaque(Viewport<?> viewport, int depthBuffer, int colourBuffer) {
    }
}
