/*
 * Hooks into level rendering after translucent features and, for each waypoint that is visible on
 * the world surface of the current world, submits a beacon beam placed relative to the camera.
 * Nothing is drawn without a level or player, when the waypoint settings turn waypoints or beams
 * off, or while the map camera controller is active. Waypoints beyond the configured range, capped
 * at 512 blocks, are skipped. A runtime failure in a frame is caught and logged only the first
 * time, so it does not escape the render event.
 */
package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.WorldId;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.world.phys.Vec3;

/// Draws vanilla-style beacon beams at waypoints shown in the world, tinted with each waypoint's
/// colour. One [BeaconRenderer#submitBeaconBeam] call with `BeaconRenderer.BEAM_LOCATION` per
/// visible waypoint, registered on [LevelRenderEvents#AFTER_TRANSLUCENT_FEATURES].
public final class WaypointBeaconRenderer {

    /**
     * Height argument given to submitBeaconBeam; the beam starts at y offset 0, the waypoint's own
     * position.
     */
    private static final int BEAM_HEIGHT = 1024;
    /// Waypoints farther than 512 blocks get no beam.
    private static final double MAX_RENDER_DISTANCE_SQ = 512.0 * 512.0;
    /**
     * Set by the first caught failure and never reset, so any later failure in the session is
     * swallowed without a log line.
     */
    private static boolean warnedOnce = false;

    private WaypointBeaconRenderer() {
    }

    public static void register() {
        // Each call adds another listener, so calling this twice would draw every beam twice.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(WaypointBeaconRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        try {
            renderBeams(context);
        } catch (RuntimeException error) {
            if (!warnedOnce) {
                warnedOnce = true;
                VoxyMapClient.LOGGER.warn("[VoxyMap] Failed to render waypoint beacons in the world", error);
            }
        }
    }

    private static void renderBeams(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null
            || !VoxyMapSettings.waypointsEnabled() || !VoxyMapSettings.waypointBeams()
            || VoxyMapCameraController.isActive()) {
            return;
        }
        WorldId worldId = WorldId.of(minecraft.level);
        String worldKey = worldId == null ? null : worldId.getWorldId();
        if (worldKey == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 campos = camera.position();
        // Beams are positioned by translating by waypoint minus camera position, so this pose
        // stack is used as camera-relative.
        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        // Game time modulo 40 plus the partial tick drives the beam animation.
        float animTime = Math.floorMod(minecraft.level.getGameTime(), 40L) + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        VoxyMapSettings.WaypointRange waypointRange = VoxyMapSettings.waypointRange();
        // Example: unlimited gives 262144; a range of 200 blocks gives 40000; a range of 1000 is
        // capped at 262144. Casting to double first keeps a large block count from overflowing
        // int.
        double rangeSq = waypointRange.unlimited()
            ? MAX_RENDER_DISTANCE_SQ : Math.min(MAX_RENDER_DISTANCE_SQ, (double) waypointRange.blocks() * (double) waypointRange.blocks());
        for (WaypointManager.Waypoint waypoint : WaypointManager.visibleForWorld(worldKey, WaypointDisplay.Surface.WORLD)) {
            double distanceX = waypoint.x() - campos.x;
            double distanceY = waypoint.y() - campos.y;
            double distanceZ = waypoint.z() - campos.z;
            // Squared 3D distance, vertical offset included, is compared with the squared range,
            // so no square root is needed.
            if (distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ > rangeSq) {
                continue;
            }
            // Keeps only the RGB bits and forces full alpha; for example 0x80FF0000 becomes
            // 0xFFFF0000.
            int beamColor = 0xFF000000 | (waypoint.color() & 0xFFFFFF);
            // Push and pop keep each waypoint's translation from carrying into the next beam or
            // into later rendering.
            poseStack.pushPose();
            poseStack.translate(distanceX, distanceY, distanceZ);
            BeaconRenderer.submitBeaconBeam(poseStack, collector, BeaconRenderer.BEAM_LOCATION,
                1f, animTime, 0, BEAM_HEIGHT, beamColor, 0.2f, 0.25f);
            poseStack.popPose();
        }
    }
}
