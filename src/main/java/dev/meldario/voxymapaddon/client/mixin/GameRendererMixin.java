package dev.meldario.voxymapaddon.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTextureView;

import dev.meldario.voxymapaddon.client.map.FocusCompositor;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three jobs on one class.
 *
 * <p>1. The hand is not drawn while the map camera is active.
 *
 * <p>2. After the level is rendered, the focus compositor runs on the main
 * render target's colour texture when it has a frame pending; it is cancelled
 * when that texture isn't an OpenGL one or compositing fails.
 *
 * <p>3. While the map camera is active, the level is drawn with its field of view.
 */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class GameRendererMixin {

    @Inject(
            method = "renderItemInHand(Lnet/minecraft/client/renderer/state/level/CameraRenderState;"
                    + "Lnet/minecraft/client/renderer/state/level/PlayerRenderState;"
                    + "Lcom/mojang/renderpearl/api/textures/GpuTextureView;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0)
    private void voxymapaddon$hideHandInMap(@Coerce Object cameraRenderState, @Coerce Object playerRenderState,
                                            @Coerce Object targetView, CallbackInfo ci) {
        if (VoxyMapCameraController.isActive()) {
            ci.cancel();
        }
    }

    /**
     * Runs once the level is drawn into the main target, before anything later in the frame draws
     * on top.
     */
    @Inject(method = "renderLevel()V", at = @At("RETURN"), require = 0)
    private void voxymapaddon$focusEdge(CallbackInfo ci) {
        if (!FocusCompositor.inFrame()) {
            return;
        }
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            if (target.getColorTextureView() instanceof GlTextureView view) {
                FocusCompositor.composite(view.glId(), target.width, target.height);
            } else {
                FocusCompositor.cancel();
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure drops the pending composite, so it is not retried on a later frame.
            FocusCompositor.cancel();
        }
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$mapFov(CallbackInfoReturnable<Float> cir) {
        if (VoxyMapCameraController.isActive()) {
            cir.setReturnValue(VoxyMapCameraController.fov());
        }
    }
}
