package dev.meldario.voxymapaddon.client.nav;

import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.ui.Ui;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The on-screen route guidance: a bar at the top of the screen with a direction arrow, the
 * current leg and what comes next, and a projected marker on the point the player should
 * aim at.
 */
public final class RouteHud {

	public static final int COLOR_WALK = 0xFFFFD24D;
	public static final int COLOR_SWIM = 0xFF7FD0E0;
	public static final int COLOR_BOAT = 0xFF4FA3FF;
	public static final int COLOR_ELYTRA = 0xFFB58CFF;
	public static final int COLOR_UNKNOWN = 0xFF9A9AA6;
	public static final int COLOR_CASING = 0xC0000000;
	private static final int COLOR_PLANNING = 0xFFA0A0A0;

	/** How far along the route the marker aims, on the ground and on flight routes. */
	private static final double LOOKAHEAD_GROUND = 24.0;
	private static final double LOOKAHEAD_FLIGHT = 80.0;
	/** Lifts the marker off the aim point so it floats instead of landing in the ground. */
	private static final double MARKER_LIFT = 1.2;
	/** Points farther than this are pulled in to this distance before projecting. */
	private static final double MARKER_RANGE = 1000.0;

	private static final int TOP = 6;
	private static final int PAD = 6;
	private static final int HEIGHT = 30;
	/** The arrow's slot, left of the text. */
	private static final int ARROW_BOX = 16;

	private RouteHud() {}

	/**
	 * Unknown-terrain points always take the grey, whatever their mode. Otherwise the colour
	 * follows the mode the point carries, which is the mode of the leg leaving it.
	 */
	public static int color(Route.Point point) {
		if (point.unknown()) {
			return COLOR_UNKNOWN;
		}
		return switch (point.mode()) {
			case WALK -> COLOR_WALK;
			case SWIM -> COLOR_SWIM;
			case BOAT -> COLOR_BOAT;
			case ELYTRA -> COLOR_ELYTRA;
		};
	}

	/**
	 * Draws the bar and, when there is a route, the projected marker. Nothing is drawn
	 * without a target, with the HUD hidden, while the map camera is active, or under a
	 * screen that hides the minimap or the map screen itself.
	 */
	public static void extract(GuiGraphicsExtractor graphics, Minecraft client) {
		Navigator.Target target = Navigator.target();
		LocalPlayer player = client.player;
		if (target == null || player == null || client.gui.hud.isHidden() || VoxyMapCameraController.isActive()
				|| MinimapRenderer.hiddenByScreen(client) || client.gui.screen() instanceof MapScreen) {
			return;
		}

		Route route = Navigator.route();
		RouteProgress.State progress = Navigator.progress();
		Font font = client.font;

		String title;
		String suffix;
		int accent;
		double[] aim = null;
		if (route != null && progress != null) {
			// progress.segment() indexes route.points(), so the bar's mode and accent come from
			// the point the player is travelling away from.
			Route.Point current = route.points().get(progress.segment());
			accent = color(current);
			title = Component.translatable(
					"hud.voxymapaddon.route.title",
					RouteText.mode(current.mode()),
					target.name(),
					RouteText.distance(progress.remaining()),
					RouteText.duration(progress.remainingSeconds()))
				.getString();
			suffix = detail(route, progress).getString();
			// aim is read as {x, y, z}: the arrow uses [0] and [2], and the marker uses all three.
			aim = RouteProgress.pointAhead(
					route, progress.segment(), progress.along(),
					route.flight() ? LOOKAHEAD_FLIGHT : LOOKAHEAD_GROUND);
		} else {
			accent = COLOR_PLANNING;
			title = Component.translatable("hud.voxymapaddon.route.target", target.name()).getString();
			suffix = Component.translatable("hud.voxymapaddon.route.planning").getString();
		}

		// The bar fits the wider of the two lines, but never gets wider than the screen minus 8
		// pixels each side. Example: lines 200 wide give 6 + 16 + 6 + 200 + 6 = 234.
		int contentWidth = Math.max(font.width(title), font.width(suffix));
		int width = Math.min(graphics.guiWidth() - 16,
				PAD + ARROW_BOX + PAD + contentWidth + PAD);
		int left = (graphics.guiWidth() - width) / 2;

		UiStyle style = UiStyles.current();
		// The vanilla style draws a plain popup. The other styles add an edge and a 2-pixel accent
		// stripe in the leg colour down the left side.
		if (style.vanilla()) {
			style.popup(graphics, left, TOP, width, HEIGHT, 1f);
		} else {
			style.panel(graphics, left, TOP, width, HEIGHT, 1f);
			style.panelEdge(graphics, left, TOP, HEIGHT, 1f);
			graphics.fill(left, TOP, left + 2, TOP + HEIGHT, Ui.withAlpha(accent, 0.9f));
		}

		// One partial tick drives both the player's position and yaw, so the arrow turns smoothly
		// between game ticks instead of stepping with them.
		float tick = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int textLeft = left + PAD + ARROW_BOX + PAD;
		int textRight = left + width - PAD;
		int textWidth = textRight - textLeft;
		// Text lines at 5 and 17 pixels below the bar top fit inside its 30-pixel height. fit
		// keeps each line within the space right of the arrow.
		style.text(graphics, font, fit(font, title, textWidth), textLeft, TOP + 5,
				style.color(UiStyle.Role.TEXT), 1f);
		style.text(graphics, font, fit(font, suffix, textWidth), textLeft, TOP + 17,
				style.color(UiStyle.Role.MUTED), 1f);

		// With no route yet, the arrow points straight at the target.
		double aimX = aim != null ? aim[0] : target.x();
		double aimZ = aim != null ? aim[2] : target.z();
		double interpolatedX = Mth.lerp(tick, player.xo, player.getX());
		double interpolatedZ = Mth.lerp(tick, player.zo, player.getZ());
		float angle = (float) screenAngle(aimX - interpolatedX, aimZ - interpolatedZ, player.getViewYRot(tick));
		// The arrow is centred in its slot, 6 + 8 pixels in from the bar's left edge and 15 pixels
		// down.
		arrow(graphics, left + PAD + ARROW_BOX / 2, TOP + HEIGHT / 2, angle, accent);

		if (aim != null) {
			marker(graphics, client, aim, accent);
		}
	}

	/**
	 * The second line: which leg comes next and how far away it is, or on a flight route
	 * the trip's requirements.
	 */
	static Component detail(Route route, RouteProgress.State progress) {
		// This is checked before any route data, so a PLANNING status shows the planning line even
		// while a route and progress exist.
		if (Navigator.status() == Navigator.Status.PLANNING) {
			return Component.translatable("hud.voxymapaddon.route.planning");
		}
		if (route.flight()) {
			Capabilities caps = Navigator.capabilities();
			if (!caps.elytraWorn()) {
				return Component.translatable("hud.voxymapaddon.route.elytra.wear");
			}
			return Component.translatable(
					"hud.voxymapaddon.route.elytra.rockets",
					Integer.toString(route.cruiseY()),
					Integer.toString(route.rocketsNeeded()),
					Integer.toString(caps.rockets()));
		}
		if (route.direct()) {
			return Component.translatable("hud.voxymapaddon.route.direct");
		}
		RouteProgress.Transition next = progress.next();
		if (next == null) {
			return Component.translatable("hud.voxymapaddon.route.follow");
		}
		Component distance = RouteText.distance(next.distance());
		if (next.unknown()) {
			return Component.translatable("hud.voxymapaddon.route.next.unknown", distance);
		}
		return Component.translatable("hud.voxymapaddon.route.next." + next.to().key(), distance);
	}

	/**
	 * The signed angle from the view direction to the horizontal offset {@code (dx, dz)},
	 * used as the arrow's rotation: zero is straight ahead, positive is to the right.
	 */
	static double screenAngle(double dx, double dz, float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		// (-sin yaw, cos yaw) is the horizontal view direction for Minecraft yaw, and (-cos yaw,
		// -sin yaw) points to its right. Example: at yaw 0 the view faces +Z, and an offset of
		// (-5, 0) gives head 0, right 5 and an angle of +π/2.
		double head = dx * -Math.sin(yaw) + dz * Math.cos(yaw);
		double right = dx * -Math.cos(yaw) + dz * -Math.sin(yaw);
		return Math.atan2(right, head);
	}

	/** Keeps {@code text} on one line by trimming it with an ellipsis when it is too long. */
	private static String fit(Font font, String text, int maxWidth) {
		if (font.width(text) <= maxWidth) {
			return text;
		}
		String ellipsis = "\u2026";
		String value = text;
		// Characters are dropped one at a time until text plus ellipsis fits. At least one
		// character is always kept, so a very narrow width can still overflow.
		while (value.length() > 1 && font.width(value + ellipsis) > maxWidth) {
			value = value.substring(0, value.length() - 1);
		}
		return value + ellipsis;
	}

	/**
	 * An upward-pointing arrow rotated to {@code angle}, drawn in the current matrix.
	 *
	 * <p>The head is filled row by row, followed by a shaft below it.
	 */
	private static void arrow(GuiGraphicsExtractor graphics, int cx, int cy, float angle, int color) {
		graphics.pose().pushMatrix();
		graphics.pose().translate(cx, cy);
		// The angle is in radians. A positive value turns the upward arrow clockwise on screen.
		graphics.pose().rotate(angle);
		// Backing first, one pixel out from each side.
		for (int row = 0; row < 5; row++) {
			// Head row r is 2r+1 pixels wide, from -r to r. Its backing row is two pixels wider
			// and one row higher, which leaves a one-pixel outline at the tip and sides.
			graphics.fill(-row - 1, -7 + row, row + 2, -6 + row, COLOR_CASING);
		}
		for (int row = 0; row < 5; row++) {
			graphics.fill(-row, -6 + row, row + 1, -5 + row, color);
		}
		// The shaft continues the centreline so the arrow reads in one piece.
		graphics.fill(-2, -2, 3, 7, COLOR_CASING);
		graphics.fill(-1, -2, 2, 6, color);
		graphics.pose().popMatrix();
	}

	/**
	 * A diamond at the screen projection of {@code point}, lifted by {@link #MARKER_LIFT},
	 * or nothing when the point is within two blocks of the camera, behind it or off screen.
	 *
	 * <p>The offset is measured from the camera position in doubles, and points beyond
	 * {@link #MARKER_RANGE} are pulled in along the same direction so the float projection
	 * stays precise.
	 */
	private static void marker(GuiGraphicsExtractor graphics, Minecraft client, double[] point, int color) {
		Camera camera = client.gameRenderer.mainCamera();
		Vec3 position = camera.position();
		double offsetX = point[0] - position.x;
		double offsetY = point[1] + MARKER_LIFT - position.y;
		double offsetZ = point[2] - position.z;
		double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
		if (distance < 2.0) {
			return;
		}

		// Pull far points in to MARKER_RANGE; the direction, and so the screen position, stays the same.
		double parked = distance > MARKER_RANGE ? MARKER_RANGE / distance : 1.0;
		offsetX *= parked;
		offsetY *= parked;
		offsetZ *= parked;

		Matrix4f projection = camera.getViewRotationProjectionMatrix(new Matrix4f());
		Vector4f clip = new Vector4f((float) offsetX, (float) offsetY, (float) offsetZ, 1.0F).mul(projection);
		if (clip.w <= 0.05F) {
			return; // Behind the camera, or too close to the eye plane for the divide.
		}
		float ndcX = clip.x / clip.w;
		float ndcY = clip.y / clip.w;
		if (Math.abs(ndcX) > 1.0F || Math.abs(ndcY) > 1.0F) {
			return;
		}

		// NDC runs from -1 to 1 with y up, while GUI coordinates run from 0 to size with y down,
		// hence the flip. Example: NDC (0, 0) lands at the screen centre.
		int guiX = Math.round((ndcX + 1.0F) * 0.5F * graphics.guiWidth());
		int guiY = Math.round((1.0F - ndcY) * 0.5F * graphics.guiHeight());
		// The radius-5 casing is drawn first and the radius-4 colour over it, leaving a one-pixel
		// outline.
		diamond(graphics, guiX, guiY, 5, COLOR_CASING);
		diamond(graphics, guiX, guiY, 4, color);
	}

	private static void diamond(GuiGraphicsExtractor graphics, int cx, int cy, int radius, int color) {
		for (int row = -radius; row <= radius; row++) {
			// Each row is 2 * half + 1 wide, so a radius-4 diamond is 9 rows tall and 9 pixels
			// wide at its middle.
			int half = radius - Math.abs(row);
			graphics.fill(cx - half, cy + row, cx + half + 1, cy + row + 1, color);
		}
	}
}
