/*
 * Draws the map in layers inside a clipped rectangle: extract refreshes the terrain cache, opens a
 * scissor on the View, then paints terrain, the optional chunk grid, schematic outlines,
 * waypoints, mob markers and other players, and finally the local player's facing indicator and
 * arrow, so each later layer covers the earlier ones. Every world-to-screen conversion goes
 * through View, where world X becomes screen x and world Z becomes screen y. The disableScissor at
 * the end pairs with the enableScissor that follows the null checks.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.gui.WaypointIcons;
import dev.meldario.voxymapaddon.client.integration.LitematicaPlusBridge;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Draws the top-down map: terrain, chunk grid, schematics, waypoints, markers
 * and the player, into a screen-space rectangle with a caller-owned zoom.
 *
 * World positions are mapped to screen space through {@link View}. Terrain
 * uses the cached per-region textures from {@link FlatMapTerrain}.
 */
public final class FlatMapRenderer {
	/**
	 * ARGB with a low alpha byte, so the grid lines stay faint over the terrain.
	 */
	private static final int GRID_COLOR = 0x22FFFFFF;
	/*
	 * Minimum on-screen size of a chunk, in pixels, for the chunk grid to be
	 * drawn; below it the lines would crowd together.
	 */
	private static final int MIN_GRID_PIXELS = 6;

	private FlatMapRenderer() {
	}

	public static void extract(GuiGraphicsExtractor g, Minecraft minecraft, View view) {
		Player player = minecraft.player;
		// Returns before the terrain update and the scissor, so nothing is drawn and no scissor is
		// left open; drawPlayers relies on the level being non-null past this point.
		if (player == null || minecraft.level == null) return;
		// Runs before drawTerrain so that chunks scanned and uploaded this frame already show in
		// the textures drawn below.
		FlatMapTerrain.update(minecraft);
		g.enableScissor(view.left(), view.top(), view.left() + view.width(),
				view.top() + view.height());

		drawTerrain(g, view);
		drawChunkGridIfEnabled(g, view);
		drawSchematics(g, view);
		drawWaypoints(g, minecraft, view);
		drawMobs(g, minecraft, view, player);
		drawPlayers(g, minecraft, view, player);

		// Kept as doubles so the arrow is placed with sub-pixel precision, while the facing
		// indicator uses the rounded ints.
		double selfEx = view.screenX(player.getX());
		double selfEy = view.screenY(player.getZ());
		int selfX = (int) Math.round(selfEx);
		int selfY = (int) Math.round(selfEy);
		float selfHeadYaw = player.getYHeadRot();
		if (VoxyMapSettings.viewCones().self()) MinimapRenderer.drawFacingIndicator(g, selfX, selfY, selfHeadYaw);
		/*
		 * The direction arrow is drawn at a fixed size regardless of zoom, in
		 * fixed colors.
		 */
		MinimapRenderer.drawDirectionalArrow(g, (float) selfEx, (float) selfEy,
				PlayerViewConeGeometry.directionX(selfHeadYaw),
				PlayerViewConeGeometry.directionZ(selfHeadYaw), 5.2F,
				0xFF55E7FF, 0xFF0A0A12);

		g.disableScissor();
	}

	private static void drawTerrain(GuiGraphicsExtractor g, View view) {
		int size = FlatMapTerrain.REGION_BLOCKS;
		// Converts the view's edges to world blocks, then to 128-block region indices; floorDiv
		// keeps negatives correct, e.g. an edge at world x -1.5 floors to -2 and falls in region
		// -1. The right and bottom edges may add one extra region, whose off-screen part the
		// scissor clips.
		int minRegionX = Math.floorDiv((int) Math.floor(view.worldX(view.left())), size);
		int maxRegionX = Math.floorDiv((int) Math.floor(view.worldX(view.left() + view.width())), size);
		int minRegionZ = Math.floorDiv((int) Math.floor(view.worldZ(view.top())), size);
		int maxRegionZ = Math.floorDiv((int) Math.floor(view.worldZ(view.top() + view.height())), size);
		for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
			for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
				Identifier texture = FlatMapTerrain.regionTexture(regionX, regionZ);
				// Regions that have not been scanned yet have no texture, so the background shows
				// through there.
				if (texture == null) continue;
				int x0 = (int) Math.round(view.screenX((double) regionX * size));
				int x1 = (int) Math.round(view.screenX((double) (regionX + 1) * size));
				int y0 = (int) Math.round(view.screenY((double) regionZ * size));
				int y1 = (int) Math.round(view.screenY((double) (regionZ + 1) * size));
				// At very low zoom a region can round to zero pixels wide or tall; it is skipped
				// rather than blitted with a non-positive size.
				if (x1 <= x0 || y1 <= y0) continue;
				// The whole 128x128 texture is scaled into x1-x0 by y1-y0 pixels. Because both
				// edges come from rounded region boundaries, neighbouring regions share an edge
				// with no gap or overlap.
				g.blit(RenderPipelines.GUI_TEXTURED, texture, x0, y0, 0, 0, x1 - x0, y1 - y0,
						size, size, size, size, 0xFFFFFFFF);
			}
		}
	}

	public static void drawChunkGridIfEnabled(GuiGraphicsExtractor g, View view) {
		if (!VoxyMapSettings.chunkGridEnabled()) return;
		// A chunk spans 16 blocks, so at 0.25 pixels per block it is 4 px wide and the grid is
		// skipped, while at 0.5 it is 8 px wide and the grid is drawn.
		if (16.0 * view.pixelsPerBlock() < MIN_GRID_PIXELS) return;
		drawChunkGrid(g, view);
	}

	private static void drawChunkGrid(GuiGraphicsExtractor g, View view) {
		int right = view.left() + view.width();
		int bottom = view.top() + view.height();
		// Starts at the chunk boundary at or left of the view's left edge; e.g. world x -5 gives
		// floor(-0.3125) = -1, so -16. Lines before the left edge are clipped by the scissor.
		int chunkStart = (int) Math.floor(view.worldX(view.left()) / 16.0) * 16;
		for (int x = chunkStart; view.screenX(x) < right; x += 16) {
			int sx = (int) Math.round(view.screenX(x));
			g.fill(sx, view.top(), sx + 1, bottom, GRID_COLOR);
		}
		chunkStart = (int) Math.floor(view.worldZ(view.top()) / 16.0) * 16;
		for (int z = chunkStart; view.screenY(z) < bottom; z += 16) {
			int sy = (int) Math.round(view.screenY(z));
			g.fill(view.left(), sy, right, sy + 1, GRID_COLOR);
		}
	}

	private static void drawSchematics(GuiGraphicsExtractor g, View view) {
		if (!VoxyMapSettings.schematicsEnabled()) return;
		for (var placement : LitematicaPlusBridge.placements()) {
			if (!placement.shown()) continue;
			// Clamps edges to 2 px beyond the view. A placement larger than the view then gets its
			// outline edges outside the scissor and shows no border on those sides. maxX + 1 turns
			// the inclusive last block into its far edge.
			int x0 = (int) Math.round(Math.max(view.screenX(placement.minX()), view.left() - 2));
			int x1 = (int) Math.round(Math.min(view.screenX(placement.maxX() + 1.0), view.left() + view.width() + 2));
			int y0 = (int) Math.round(Math.max(view.screenY(placement.minZ()), view.top() - 2));
			int y1 = (int) Math.round(Math.min(view.screenY(placement.maxZ() + 1.0), view.top() + view.height() + 2));
			// After clamping, a placement wholly off one side has its min past its max, e.g. minX
			// right of the view gives x0 > x1, so it is skipped.
			if (x1 <= x0 || y1 <= y0) continue;
			// Selected placements are outlined in a separate, fully opaque color.
			g.outline(x0, y0, x1 - x0, y1 - y0, placement.selected() ? 0xFF00E5FF : 0xCC2FC7FF);
		}
	}

	private static void drawWaypoints(GuiGraphicsExtractor g, Minecraft minecraft, View view) {
		String worldId = MinimapRenderer.currentWorldId(minecraft);
		if (worldId == null || !VoxyMapSettings.waypointsEnabled()) return;
		for (var waypoint : WaypointManager.visibleForWorld(worldId, WaypointDisplay.Surface.MAP)) {
			double sx = view.screenX(waypoint.x());
			double sy = view.screenY(waypoint.z());
			// Culls by the icon's center only, so a waypoint near the edge may have its icon or
			// label partly cut by the scissor.
			if (!view.contains(sx, sy)) continue;
			int px = (int) Math.round(sx);
			int py = (int) Math.round(sy);
			WaypointIcons.drawCentered(g, minecraft.font, px, py, 9, waypoint.color(), waypoint.initial());
			int nameWidth = minecraft.font.width(waypoint.name());
			int nameX = px - nameWidth / 2;
			// The label sits 7 px below the icon center, centered horizontally on the icon.
			int nameY = py + 7;
			UiStyle st = UiStyles.current();
			// The vanilla style draws its own nameplate. Otherwise a translucent backing is filled
			// 2 px wider on each side and from 1 px above to nameY + 8 under the white text.
			if (st.vanilla()) {
				st.nameplate(g, minecraft.font, waypoint.name(), nameX, nameY, 0xFFFFFFFF, 1.0F);
			} else {
				g.fill(nameX - 2, nameY - 1, nameX + nameWidth + 2, nameY + 8, 0x99030914);
				g.text(minecraft.font, waypoint.name(), nameX, nameY, 0xFFFFFFFF);
			}
		}
	}

	private static void drawMobs(GuiGraphicsExtractor g, Minecraft minecraft, View view, Player self) {
		boolean heads = MinimapHeads.shown(minecraft);
		// The partial tick lets positionAt interpolate between ticks, returning {x, y, z}, so
		// markers move smoothly between game ticks.
		float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<MobMarkerCache.MobSnapshot> mobs = MobMarkerCache.snapshot();
		// Categories are drawn in MARKER_DRAW_ORDER, so later categories paint over earlier ones.
		// The snapshot is taken once and filtered by category in each pass.
		for (var category : RadarCategory.MARKER_DRAW_ORDER) {
			if (!VoxyMapSettings.radarShows(category)) continue;
			// Item markers are 1-pixel-radius dots; all other categories use radius 2.
			int radius = category == RadarCategory.ITEMS ? 1 : 2;
			for (var mob : mobs) {
				if (mob.category() != category) continue;
				double[] at = mob.positionAt(partial);
				double sx = view.screenX(at[0]);
				double sy = view.screenY(at[2]);
				if (!view.contains(sx, sy)) continue;
				int px = (int) Math.round(sx);
				int py = (int) Math.round(sy);
				// Alpha depends on the marker's height relative to the player, and is applied to
				// both heads and dots.
				int alpha = MinimapRenderer.verticalAlpha(at[1], self.getY());
				if (heads && mob.face() != null) {
					MinimapRenderer.drawMobHead(g, mob.face(), px, py, MinimapRenderer.outlineFor(category), alpha);
				} else {
					MinimapRenderer.drawDot(g, px, py, radius, MinimapRenderer.scaleAlpha(category.color(), alpha));
				}
			}
		}
	}

	private static void drawPlayers(GuiGraphicsExtractor g, Minecraft minecraft, View view, Player self) {
		// Only players currently loaded in the client level are drawn.
		if (!ServerRules.radarAllowed() || !VoxyMapSettings.radarShows(RadarCategory.PLAYERS)) return;
		boolean heads = MinimapHeads.shown(minecraft);
		for (var other : minecraft.level.players()) {
			// Skips the local player, who is drawn by extract, players hidden in the settings, and
			// players invisible to the local player.
			if (other == self || VoxyMapSettings.playerHidden(other.getUUID()) || other.isInvisibleTo(self)) continue;
			double sx = view.screenX(other.getX());
			double sy = view.screenY(other.getZ());
			if (!view.contains(sx, sy)) continue;
			MinimapRenderer.drawPlayerMarker(g, minecraft, other, (int) Math.round(sx), (int) Math.round(sy),
					MinimapRenderer.verticalAlpha(other.getY(), self.getY()), heads);
		}
	}

	/**
	 * A world rectangle presented as a screen rectangle. {@code pixelsPerBlock}
	 * is the caller's zoom.
	 */
	public record View(int left, int top, int width, int height, double centerX, double centerZ, double pixelsPerBlock) {
		/**
		 * The view center maps to the rectangle's middle. For example, with left 0, width 200,
		 * centerX 100 and 2 pixels per block, world x 110 maps to 0 + 100 + 20 = 120.
		 */
		public double screenX(double worldX) {
			return left + width / 2.0 + (worldX - centerX) * pixelsPerBlock;
		}

		public double screenY(double worldZ) {
			return top + height / 2.0 + (worldZ - centerZ) * pixelsPerBlock;
		}

		/**
		 * Inverse of screenX; pixelsPerBlock must be positive, since zero would make every result
		 * infinite or NaN.
		 */
		public double worldX(double screenX) {
			return centerX + (screenX - left - width / 2.0) / pixelsPerBlock;
		}

		public double worldZ(double screenY) {
			return centerZ + (screenY - top - height / 2.0) / pixelsPerBlock;
		}

		/**
		 * Half-open on the right and bottom, matching pixel columns left through left + width - 1.
		 */
		public boolean contains(double x, double y) {
			return x >= left && x < left + width && y >= top && y < top + height;
		}
	}
}
