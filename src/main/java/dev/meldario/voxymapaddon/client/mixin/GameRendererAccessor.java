/*
 * Gives mixin code a getter for GameRenderer's private lightmapRenderStateExtractor field.
 */
package dev.meldario.voxymapaddon.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the game renderer's lightmap state extractor.
 */
@Mixin(value = GameRenderer.class, remap = false)
public interface GameRendererAccessor {
    /**
     * remap = false uses the field name exactly as written, with no mapping lookup.
     */
    @Accessor(value = "lightmapRenderStateExtractor", remap = false)
    LightmapRenderStateExtractor getVoxymapLightmapExtractor();
}
