/*
 * Replaces the game camera's pose with the map camera's while the controller reports it active:
 * after Camera.setup returns, the shadowed setters write the controller's yaw, pitch and position
 * over what vanilla placed for that frame.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the 3D map camera is active, the game camera takes its pose once the vanilla setup is done.
 */
@Mixin(value = Camera.class, remap = false)
public abstract class MapCameraMixin {
    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    /**
     * Injecting at RETURN lets vanilla's setup run in full first, so these writes are what the
     * frame uses. With require = 0, a missing setup target does not stop loading; the camera then
     * just keeps its vanilla pose.
     */
    @Inject(method = "setup", at = @At("RETURN"), remap = false, require = 0)
    private void voxymapaddon$takeMapPose(CallbackInfo ci) {
        // When inactive nothing is touched, so the normal player camera is unchanged.
        if (VoxyMapCameraController.isActive()) {
            setRotation(VoxyMapCameraController.cameraYaw(), VoxyMapCameraController.cameraPitch());
            setPosition(VoxyMapCameraController.cameraX(), VoxyMapCameraController.cameraY(),
                    VoxyMapCameraController.cameraZ());
        }
    }
}
