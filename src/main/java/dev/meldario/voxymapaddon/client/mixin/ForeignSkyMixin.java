package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.DimensionBackdrop;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the extracted sky state only while the map is showing a foreign
 * dimension, leaving the player's own sky code untouched.
 */
@Mixin(SkyRenderer.class)
public abstract class ForeignSkyMixin {
    @Inject(method = "extractRenderState", at = @At("RETURN"), require = 0)
    private void voxymapaddon$foreignSky(ClientLevel level, float deltaTicks, Camera camera,
            SkyRenderState state, CallbackInfo ci) {
        DimensionType.Skybox skybox = DimensionBackdrop.skybox();
        // With no foreign skybox, the extracted state is left exactly as vanilla produced it.
        if (skybox == null) return;
        state.skybox = skybox;
        // Strip the player's world's sky details: dark disc, stars, sky tint
        // and end flash.
        state.shouldRenderDarkDisc = false;
        state.starBrightness = 0.0f;
        state.skyColor = new Vector3f(0.0f, 0.0f, 0.0f);
        state.endFlashIntensity = 0.0f;
    }
}
