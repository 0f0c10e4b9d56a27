/*
 * Estimates how many GUI-scaled pixels a 1.8-block-tall figure spans at a world position, from its
 * distance to the map camera and the camera's vertical field of view.
 */
package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.Minecraft;

/** Converts a 1.8m player height at the given world position into screen pixels. */
public final class MapPlayerScale {
    private static final double PLAYER_HEIGHT = 1.8;
    public static final double MIN_PIXELS = 12.0;

    private MapPlayerScale() {}

    public static double pixels(double x, double y, double z) {
        double dx = x - VoxyMapCameraController.cameraX();
        double dy = y - VoxyMapCameraController.cameraY();
        double dz = z - VoxyMapCameraController.cameraZ();
        // Clamped so a point at the camera itself cannot divide by zero.
        double distance = Math.max(0.01, Math.sqrt(dx * dx + dy * dy + dz * dz));
        int screenHeight = Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledHeight());
        // With fov 70 and distance 10 this is 2·10·tan(35°) ≈ 14.0 blocks, so a 480-pixel-high
        // screen gives 1.8·480/14.0 ≈ 61.7 pixels.
        double visibleHeight = 2.0 * distance * Math.tan(Math.toRadians(VoxyMapCameraController.fov()) * 0.5);
        return PLAYER_HEIGHT * screenHeight / visibleHeight;
    }
}
