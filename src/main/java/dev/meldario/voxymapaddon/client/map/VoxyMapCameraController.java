/*
 * Holds the single camera used by the 3D map view in static fields. update() turns the map's view
 * centre, yaw, tilt control and zoom into a pose and stores it. The getters serve that pose to the
 * renderer until deactivate() or an update() with no level or player clears the active flag. The
 * pose keeps the camera at least a set distance from the centre and narrows the field of view to
 * zoom further. depthNear() derives a near clip plane from the stored pose.
 */
package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class VoxyMapCameraController {
    private static boolean active;
    private static double x;
    private static double y;
    private static double z;
    private static float yaw;
    private static float pitch;
    private static float fov;
    private static double centerX;
    private static double centerY;
    private static double centerZ;
    /**
     * The only volatile field, so a toggle made on one thread is seen by the next pose() call.
     */
    private static volatile boolean closeUp;

    private VoxyMapCameraController() {
    }

    public static void update(Minecraft minecraft, double viewCenterX, double viewCenterY, double viewCenterZ, double viewYaw, double pitchControl, double blocksPerPixel) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            active = false;
            NetherRoofController.deactivate();
            return;
        }

        // The End is detected by its dimension id string and gets a shallower tilt range and a
        // shorter minimum distance.
        boolean end = "minecraft:the_end".equals(minecraft.level.dimension().identifier().toString());
        Pose pose = pose(end, viewCenterX, viewCenterY, viewCenterZ, viewYaw, pitchControl, blocksPerPixel);
        x = pose.x();
        y = pose.y();
        z = pose.z();
        fov = pose.fov();
        centerX = viewCenterX;
        centerY = viewCenterY;
        centerZ = viewCenterZ;
        yaw = pose.yaw();
        pitch = pose.pitch();
        active = true;
    }

    public static Pose pose(boolean end, double viewCenterX, double viewCenterY, double viewCenterZ, double viewYaw, double pitchControl, double blocksPerPixel) {
        // Maps a tilt control of 0..1 onto 18..60 degrees, and values up to 72 are allowed above
        // that. A control of 1 gives 60 degrees, and a control of 1.3 gives 72.6, which is clamped
        // to 72.
        float cameraPitch = Mth.clamp((float) (18.0 + pitchControl * 42.0), 18.0F, 72.0F);
        float cameraYaw = (float) Math.toDegrees(viewYaw);
        float minFov = closeUp ? 0.1F : 1.5F;
        // The wanted distance scales with zoom. At 1 block per pixel it is 210, which is under the
        // 1024 minimum, so the camera sits at 1024 and the FOV becomes 70 × 210 / 1024, about 14.4
        // degrees.
        double desiredDistance = Mth.clamp(blocksPerPixel * 210.0, closeUp ? 0.5 : 6.0, 8192.0);
        double distance;
        float cameraFov;
        if (end) {
            cameraPitch = Mth.clamp((float) (30.0 + pitchControl * 32.0), 30.0F, 62.0F);
            distance = Math.max(512.0, desiredDistance);
            cameraFov = Mth.clamp((float) (70.0 * desiredDistance / distance), minFov, 70.0F);
        } else {
            distance = Math.max(1024.0, desiredDistance);
            cameraFov = Mth.clamp((float) (70.0 * desiredDistance / distance), minFov, 70.0F);
        }

        double pitchRadians = Math.toRadians(cameraPitch);
        double horizontalDistance = Math.cos(pitchRadians) * distance;
        double verticalDistance = Math.sin(pitchRadians) * distance;
        // The forward direction on the ground plane for a yaw in radians. A yaw of 0 faces +z.
        double forwardX = -Math.sin(viewYaw);
        double forwardZ = Math.cos(viewYaw);

        // Places the camera behind the centre, opposite the forward direction, and raises it by
        // the vertical share of the distance.
        return new Pose(viewCenterX - forwardX * horizontalDistance, viewCenterY + verticalDistance, viewCenterZ - forwardZ * horizontalDistance, cameraYaw, cameraPitch, cameraFov);
    }

    public static boolean isActive() {
        return active;
    }

    public static void closeUp(boolean on) {
        closeUp = on;
    }

    public static double minBlocksPerPixel() {
        return closeUp ? 0.01 : 0.03125;
    }

    public static double cameraX() {
        return x;
    }

    public static double cameraY() {
        return y;
    }

    public static double cameraZ() {
        return z;
    }

    public static double centerX() {
        return centerX;
    }

    public static double centerY() {
        return centerY;
    }

    public static double centerZ() {
        return centerZ;
    }

    /** The view's horizontal facing, in degrees. */
    public static float cameraYaw() {
        return yaw;
    }

    public static float cameraPitch() {
        return pitch;
    }

    public static float fov() {
        return fov;
    }


    public static float depthNear() {
        // The near plane is 3% of the distance from camera to centre. It is capped at 4, or at 60%
        // of the height above the world top when the camera is above it, and then clamped to
        // 0.1..1024. A distance of 1024 at y 900 with a top of 320 keeps 30.72, while a camera
        // below the top gets 4. When there is no level, 320 is used as the top.
        double camDistance = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY) + (z - centerZ) * (z - centerZ));
        double near = camDistance * 0.03;
        Minecraft mc = Minecraft.getInstance();
        double worldTop = mc.level != null ? mc.level.getMaxY() : 320.0;
        double clearance = y - worldTop;
        near = Math.min(near, clearance > 0.0 ? Math.max(4.0, clearance * 0.6) : 4.0);
        return (float) Mth.clamp(near, 0.1, 1024.0);
    }

    public static void deactivate() {
        active = false;
        NetherRoofController.deactivate();
    }

    public record Pose(double x, double y, double z, float yaw, float pitch, float fov) {
    }
}
