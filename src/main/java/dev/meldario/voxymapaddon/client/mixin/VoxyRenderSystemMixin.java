package dev.meldario.voxymapaddon.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyRenderGate;
import dev.meldario.voxymapaddon.client.map.WindowMapRenderer;

import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into Voxy's render system for the map: keeps the load centre on the player while the
 * window map renders, idles frames when {@link VoxyRenderGate} says so, and swaps in the map's
 * near plane while the 3D map camera is active.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public abstract class VoxyRenderSystemMixin {

    /**
     * Don't move the load centre while the window map is being drawn.
     *
     * <p>The render distance tracker would otherwise be recentred on the map's viewport; while
     * {@code WindowMapRenderer.rendering()} the call is skipped and reports {@code false}.</p>
     */
    @WrapOperation(
            method = "renderOpaque", require = 0,
            at = @At(value = "INVOKE", target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;setCenterAndProcess(DD)Z")
    )
    private boolean voxymapaddon$keepLoadCentreOnPlayer(final RenderDistanceTracker instance, final double x, final double z,
                                                        final Operation<Boolean> original) {
        // While the window map renders, the tracker isn't called at all, so its centre stays where
        // the last player frame left it. The caller receives false in that case.
        return WindowMapRenderer.rendering() ? false : original.call(instance, x, z);
    }

    /** Skip {@code renderOpaque} entirely on frames {@link VoxyRenderGate} marks as idle. */
    @Inject(method = "renderOpaque", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$idleOutsideMap(final CallbackInfo ci) {
        // Cancelling at the head skips the whole method body. The gate is asked on every call, so
        // idling is decided frame by frame.
        if (VoxyRenderGate.skipIdleFrame()) ci.cancel();
    }

    /** Diagnostic escape hatch: {@code -Dvoxymap.nearFix=false} keeps Voxy's own near plane. */
    private static final boolean voxymapaddon$NEAR_FIX_OFF = "false".equals(System.getProperty("voxymap.nearFix"));
    /**
     * Static and never reset, so the line below is logged at most once per run, however often the
     * map is opened.
     */
    private static boolean voxymapaddon$nearLogged;

    /**
     * Replaces the near plane used by {@code computeProjectionMat} with the map camera's
     * {@code depthNear()} while the 3D map is active.
     */
    @ModifyVariable(
            method = "computeProjectionMat(Lme/cortex/voxy/client/core/RenderProperties;Lorg/joml/Matrix4fc;F)Lorg/joml/Matrix4f;",
            at = @At(value = "STORE", ordinal = 1), name = "near", require = 0
    )
    private static float voxymapaddon$mapNearPlane(final float near) {
        // Replaces the value about to be stored into the second assignment of the local "near"
        // (ordinal 1), so the rest of computeProjectionMat uses the map's value.
        return voxymapaddon$nearFor(near);
    }

    /** The same near plane for the {@code computeProjectionMat} call made by {@code setupViewport}. */
    @ModifyArg(
            method = "setupViewport",
            at = @At(value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/VoxyRenderSystem;computeProjectionMat(Lme/cortex/voxy/client/core/RenderProperties;Lorg/joml/Matrix4fc;FF)Lorg/joml/Matrix4f;"),
            index = 2, require = 0
    )
    private float voxymapaddon$mapNearPlaneArg(final float near) {
        // Index 2 is the first float parameter of computeProjectionMat(RenderProperties,
        // Matrix4fc, float, float), the near plane passed in by setupViewport.
        return voxymapaddon$nearFor(near);
    }

    /**
     * Both injection points route through here so the two projection paths always agree. The
     * incoming value is returned unchanged when the map camera is inactive or the property is
     * "false".
     */
    private static float voxymapaddon$nearFor(final float near) {
        if (!VoxyMapCameraController.isActive() || voxymapaddon$NEAR_FIX_OFF) return near;

        float mapNear = VoxyMapCameraController.depthNear();

        // Logged once, the first time the map near plane is used.
        if (!voxymapaddon$nearLogged) {
            voxymapaddon$nearLogged = true;
            // Logs both values, so the first activation shows what was replaced.
            VoxyMapClient.LOGGER.info("[VoxyMap] 3D map: Voxy near plane {} (instead of {})", mapNear, near);
        }
        return mapNear;
    }
}
