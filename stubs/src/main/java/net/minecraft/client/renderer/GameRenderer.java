// Stand-in for net.minecraft.client.renderer.GameRenderer: holds the main camera, the main render target and the lightmap extractor (also through the mod's accessor mixin).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.api.GpuFormat;

import dev.meldario.voxymapaddon.client.mixin.GameRendererAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Implements the mod's accessor as its mixin would, since no mixin transformer runs here. */
public class GameRenderer implements GameRendererAccessor {
    private final Camera mainCamera = new Camera();
    private final LightmapRenderStateExtractor lightmapRenderStateExtractor = new LightmapRenderStateExtractor();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 1, 1, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);

    public Camera mainCamera() {
        return mainCamera;
    }

    @Override
    public LightmapRenderStateExtractor getVoxymapLightmapExtractor() {
        return lightmapRenderStateExtractor;
    }

    /** The main target, kept at the window's size. */
    public RenderTarget mainRenderTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            Window window = minecraft.getWindow();
            if (mainRenderTarget.width != window.getWidth() || mainRenderTarget.height != window.getHeight()) {
                mainRenderTarget.resize(window.getWidth(), window.getHeight());
            }
        }
        return mainRenderTarget;
    }
}
