/*
 * Places, announces and removes temporary waypoints that WaypointManager stores per world id.
 * lookTarget casts a ray from the player's eye for up to 512 blocks and returns the point on top
 * of the block it hits. placeAtLookTarget turns that point into a waypoint and shows an overlay
 * message. tick asks WaypointManager to drop the waypoints the player has reached, judged by x and
 * z only, and names the first one removed.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Centralized temporary-waypoint creation, removal, and target calculation. */
public final class TemporaryWaypoints {
    /**
     * Ray length in blocks from the eye position.
     */
    private static final double REACH_BLOCKS = 512.0;
    /**
     * ARGB colour with full alpha.
     */
    private static final int COLOR = 0xFFFFC94D;

    private TemporaryWaypoints() {}

    public static Vec3 lookTarget(Minecraft client) {
        Player player = client.player;
        if (player == null || client.level == null) return null;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH_BLOCKS));
        BlockHitResult hit = client.level.clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        // above() puts the waypoint on top of the hit block: a hit on block (10, 64, -3) gives
        // (10.5, 65.0, -2.5).
        return Vec3.atBottomCenterOf(hit.getBlockPos().above());
    }

    public static void placeAtLookTarget(Minecraft client) {
        String worldId = MinimapRenderer.currentWorldId(client);
        Vec3 target = lookTarget(client);
        // Without a world id it returns silently, while a missing target shows a message.
        if (worldId == null) return;
        if (target == null) {
            client.gui.hud.setOverlayMessage(Component.translatable("message.voxymapaddon.waypoint.nothing_in_sight"), false);
            return;
        }
        // place may return null, and then no confirmation is shown.
        var placed = place(worldId, target.x, target.y, target.z);
        if (placed != null) {
            // Floor keeps negative coordinates correct in the message, so -2.5 shows as -3, not
            // -2.
            client.gui.hud.setOverlayMessage(Component.translatable("message.voxymapaddon.waypoint.temporary_placed",
                    (int) Math.floor(target.x), (int) Math.floor(target.y),
                    (int) Math.floor(target.z)), false);
        }
    }

    public static WaypointManager.Waypoint place(String worldId, double x, double y, double z) {
        // The translated name is resolved once at placement and stored as plain text.
        String name = Component.translatable("screen.voxymapaddon.waypoint.temporary_name").getString();
        return WaypointManager.addTemporary(worldId, name, x, y, z, COLOR);
    }

    public static void tick(Minecraft client) {
        if (client.player == null) return;
        String worldId = MinimapRenderer.currentWorldId(client);
        if (worldId == null) return;
        // Only the player's x and z are passed, so arrival ignores height.
        List<WaypointManager.Waypoint> arrived = WaypointManager.removeArrived(worldId,
                client.player.getX(), client.player.getZ());
        if (!arrived.isEmpty()) {
            // If several waypoints are removed at once, only the first one's name is shown.
            client.gui.hud.setOverlayMessage(Component.translatable(
                    "message.voxymapaddon.waypoint.arrived", arrived.getFirst().name()), false);
        }
    }
}
