// Stand-in for net.minecraft.client.Camera: the view position and rotation, and its view-projection matrix.
package net.minecraft.client;

import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class Camera {
    /** Eye position in world coordinates. */
    public Vec3 position = Vec3.ZERO;
    /** Yaw in degrees (0 looks south, +Z; 90 looks west). */
    public float yRot;
    /** Pitch in degrees (positive looks down). */
    public float xRot;
    /** True once the camera has been placed for a frame. */
    public boolean initialized;
    /** The projection the frame is drawn with. */
    public final Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 1024.0F);
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    public Vec3 position() {
        return position;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** Projection times view rotation: takes camera-relative world offsets to clip space. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(projection)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180.0F));
    }
}
