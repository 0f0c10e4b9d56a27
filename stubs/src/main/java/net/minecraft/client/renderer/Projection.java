// Stand-in for net.minecraft.client.renderer.Projection: a perspective projection matrix from near, far, fov and size.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private float zNear = 0.05f;
    private float zFar = 1000.0f;
    private float fovDegrees = 70.0f;
    private float aspect = 1.0f;

    public void setupPerspective(float zNear, float zFar, float fovDegrees, int width, int height) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.fovDegrees = fovDegrees;
        this.aspect = (float) width / (float) height;
    }

    /** Writes the projection into dest and returns it. */
    public Matrix4f getMatrix(Matrix4f dest) {
        return dest.setPerspective((float) Math.toRadians(fovDegrees), aspect, zNear, zFar);
    }
}
