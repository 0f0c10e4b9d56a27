// Stand-in for net.minecraft.client.renderer.culling.Frustum: the camera's view volume; with no rendered view, every box is inside.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /** No camera view is built here, so nothing is culled. */
    public boolean isVisible(AABB box) {
        return true;
    }
}
