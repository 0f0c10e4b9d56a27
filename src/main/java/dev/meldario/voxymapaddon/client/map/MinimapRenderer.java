package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.gui.MinimapLayoutScreen;
import dev.meldario.voxymapaddon.client.gui.PlayerHeadIcon;
import dev.meldario.voxymapaddon.client.gui.PlayerHeadPalette;
import dev.meldario.voxymapaddon.client.gui.WaypointIcons;
import dev.meldario.voxymapaddon.client.gui.WindowMapScreen;
import dev.meldario.voxymapaddon.client.integration.LitematicaPlusBridge;
import dev.meldario.voxymapaddon.client.nav.Navigator;
import dev.meldario.voxymapaddon.client.nav.Route;
import dev.meldario.voxymapaddon.client.nav.RouteHud;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Draws the minimap as a HUD element. Terrain tiles around the player are painted into a CPU-side mosaic (and,
 * for the classic colours, into {@link #TEXTURE_ID}), then drawn into a square or circular window. The chunk grid,
 * the navigation route, radar markers, players, waypoints, schematic outlines and cardinal letters are drawn over
 * the terrain; waypoints beyond the edge are clamped to it.
 */
public final class MinimapRenderer {
    /** Square chunk-tile window sampled around the player (odd so the player's own chunk is centered). */
    private static final int GRID_CHUNKS = 33;
    /**
     * One pixel per block: 33 chunks of 16 blocks give a 528-pixel side for both MOSAIC and the
     * dynamic texture, and every index into MOSAIC uses this as its row stride.
     */
    private static final int TEXTURE_SIZE = GRID_CHUNKS * 16;
    /** Size multiplier while the minimap zoom key is held. */
    private static final float ZOOM_SCALE = 1.6f;
    /**
     * Gap kept on each side of the screen; extract subtracts twice this from the GUI width and
     * height before calling fitSize.
     */
    private static final int MARGIN = 8;
    /**
     * Floor applied by fitSize even when the screen leaves less room, so on a very small window
     * the minimap can run past the margins.
     */
    private static final int MIN_DISPLAY_SIZE = 64;
    private static final int MARKER_RADIUS = 2;
    /**
     * Side in pixels of a waypoint icon handed to WaypointIcons.drawCentered.
     */
    private static final int WAYPOINT_ICON_SIZE = 9;
    /**
     * Radius of a radar dot; drawDot with radius 1 fills a 3 × 3 square, while item markers use
     * radius 0, a single pixel.
     */
    private static final int MOB_MARKER_RADIUS = 1;
    /** Face side for player head markers. */
    private static final int PLAYER_HEAD_SIZE = 8;
    /** Largest side, in screen pixels, a mob head icon may occupy; larger faces are scaled down to this. */
    private static final int MOB_ICON_MAX = 12;
    /** Outline for mob heads of categories other than hostile and neutral. */
    private static final int PASSIVE_OUTLINE = 0xE0101418;
    /** One-pixel offsets a head icon is drawn at, tinted, to form its outline. */
    private static final int[][] OUTLINE_OFFSETS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * Distance in pixels from the view's edge at which off-screen waypoint pointers sit;
     * drawWaypoint passes the radius minus this as the edge.
     */
    private static final double OFFSCREEN_EDGE_INSET = 9.0;
    /** Height of one line of the info bar. */
    private static final int INFO_LINE_HEIGHT = 10;
    /** Vertical room reserved per active effect row (beneficial or harmful) in the top-right corner. */
    private static final int EFFECT_ROW_HEIGHT = 26;

    /**
     * Panel colour outside the vanilla style; backgroundColor scales its 0xF0 alpha by the minimap
     * opacity, while the info bar uses it unscaled.
     */
    private static final int BACKGROUND_COLOR = 0xF0121215;
    /**
     * Translucent white used for the rounded frame, the circle rim and the info bar outline
     * outside the vanilla style.
     */
    private static final int FRAME_COLOR = 0x40FFFFFF;
    /**
     * Key under which ensureTexture registers the 528 × 528 dynamic texture that blitTerrain
     * samples in the classic colour modes.
     */
    private static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath("voxymapaddon", "minimap_dynamic");
    /**
     * Upper bound on the sampled half-width in blocks. drawTerrain then makes the blit at most 2 ×
     * (252 + 1) = 506 blocks wide, and for a player inside the centre chunk the start column u
     * stays between 3 and 19, so the sample ends before column 528.
     */
    private static final double MAX_BLIT_RADIUS = 252.0;
    private static final int Y_REFRESH_THRESHOLD_BLOCKS = 8;
    /**
     * Radius in chunks passed to TILES.retainWithin after each full rebuild; at 33 it is about
     * twice the window's half-width of 16 chunks.
     */
    private static final int TILE_RETENTION_RADIUS_CHUNKS = GRID_CHUNKS;

    /**
     * Delay before rebuild retries tiles still flagged in missingMask; used after every full or
     * MISSING rebuild that did not meet a busy cache.
     */
    private static final long MISSING_TILE_RETRY_MILLIS = 500L;
    /** Interval between background sweeps that re-request already cached tiles. */
    private static final long SWEEP_MILLIS = 1_000L;
    /**
     * Number of visible tiles each sweep re-requests while walking the centre-out order with
     * refreshCursor; the player's own tile is added on top of these every sweep.
     */
    private static final int SWEEP_TILES = 2;
    /** Retry quickly when the tile cache reported it was busy. */
    private static final long BUSY_RETRY_MILLIS = 50L;

    /**
     * Markers more than {@link #HEIGHT_HINT_BLOCKS} above or below the player get a height arrow. Markers fade
     * from {@link #NEAR_Y_BLOCKS} of vertical distance down to {@link #FAR_Y_ALPHA} at {@link #FAR_Y_BLOCKS}.
     */
    private static final double HEIGHT_HINT_BLOCKS = 3.0;
    private static final double NEAR_Y_BLOCKS = 24.0;
    private static final double FAR_Y_BLOCKS = 64.0;
    /**
     * Example: a marker 64 or more blocks above or below is drawn at 80 of 255, roughly a third of
     * full opacity.
     */
    private static final int FAR_Y_ALPHA = 80;

    /** Hatching colour for tiles that have no data yet. */
    private static final int UNLOADED_CHUNK_HINT_COLOR = 0x40FFB000;

    /**
     * Everything that decides how a tile is coloured. Record equality compares the colour mode,
     * the overlay set and the slime seed, which is null while the slime overlay is off; any
     * difference from lastLook makes extract clear the tile cache and rebuild the whole window.
     */
    private record TileLook(
            VoxyMapSettings.MinimapColors colors,
            java.util.Set<MapOverlay> overlays,
            Long slimeSeed
    ) {}

    /**
     * Grid keys (z × 33 + x) sorted by distance from the centre chunk, so position 0 is key 544,
     * the centre. Loops over this order fill terrain from the middle outward, and requestCount and
     * visibleTileCount cut the list at a distance.
     */
    private static final int[] TILE_ORDER = centerOutOrder(GRID_CHUNKS);
    /**
     * Inverse of TILE_ORDER: for a grid key it gives that key's rank, which paintArrived and
     * markDirtyTiles compare with requestCount to tell whether a tile lies in the requested ring.
     */
    private static final int[] TILE_POSITION = inverse(TILE_ORDER);
    /**
     * Per-chunk tile store: rebuild issues requests to it, drain hands over keys each frame, and
     * cached returns a tile's colour levels for painting.
     */
    private static final MinimapTileCache TILES = new MinimapTileCache();
    /**
     * Created by ensureTexture on the first drawn frame; until it exists markDirty ignores every
     * block change.
     */
    private static DynamicTexture texture;
    /** Centre chunk of the last rebuild; the mosaic is laid out around it. */
    private static int centerChunkX = Integer.MIN_VALUE;
    /**
     * Starts at Integer.MIN_VALUE like centerChunkX, so the very first frame counts as moved and
     * does a full rebuild.
     */
    private static int centerChunkZ = Integer.MIN_VALUE;
    /** Scan Y of the last rebuild. */
    private static int lastRebuildPlayerY = Integer.MIN_VALUE;
    /**
     * Null until the first rebuild; compared with the level's dimension key every frame so a
     * dimension switch forces a full rebuild.
     */
    private static ResourceKey<Level> lastDimension = null;
    /**
     * Look the cached tiles were painted with; null at start, so the first frame clears TILES and
     * records the current look.
     */
    private static TileLook lastLook = null;
    /**
     * Identity of the level last rebuilt for: a different Level object, even in the same
     * dimension, forces a full rebuild, and forgetLevel resets it to null.
     */
    private static Level lastLevel = null;
    /**
     * True while any tile of the requested ring is still flagged in missingMask; set by rebuild
     * and markDirtyTiles and checked with nextRetryAtMillis in extract.
     */
    private static boolean hasMissingTiles;
    /**
     * Wall-clock millis before which no MISSING rebuild runs; markDirtyTiles can pull it forward
     * to now + 100.
     */
    private static long nextRetryAtMillis;
    /**
     * Scan mode of the last full rebuild; switching between surface, cave and layers forces
     * another full rebuild.
     */
    private static MinimapTileCache.ScanMode lastMode = null;
    /**
     * Rank in TILE_ORDER where the next sweep starts; each sweep advances it by SWEEP_TILES modulo
     * visibleTileCount.
     */
    private static int refreshCursor;
    /**
     * How many tiles of TILE_ORDER lie inside the visible blit radius; recomputed every drawn
     * frame, and sweeps only cover these ranks.
     */
    private static int visibleTileCount = TILE_ORDER.length;
    /**
     * How many tiles of TILE_ORDER may be requested from the cache, a wider ring than
     * visibleTileCount; any change of it forces a full rebuild.
     */
    private static int requestCount = TILE_ORDER.length;

    // ---- Tile mosaic and dirty tracking ----
    private static final Set<Long> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Reused buffer for the keys taken from TILES.drain; it is cleared before every drain, so keys
     * never carry over between frames.
     */
    private static final LongArrayList ARRIVED = new LongArrayList();
    /** Cap on queued dirty chunks; past it the queue is dropped and the whole tile cache is cleared instead. */
    private static final int DIRTY_LIMIT = 8192;

    /**
     * Set by markDirty when DIRTY reaches its cap. extract reads and resets it and treats it like
     * a change of look, clearing the whole tile cache; while it is set, markDirty drops every new
     * chunk.
     */
    private static volatile boolean dirtyOverflow;
    /**
     * Wall-clock millis of the next SWEEP rebuild, spaced SWEEP_MILLIS apart.
     */
    private static long nextBackgroundRefreshAtMillis;
    /**
     * One flag per grid key, true when that tile is in the requested ring but was not fresh for
     * the current mode and Y when last checked. Whenever rebuild visits a tile outside the ring it
     * clears the flag, and a MISSING rebuild revisits only flagged tiles.
     */
    private static final boolean[] missingMask = new boolean[GRID_CHUNKS * GRID_CHUNKS];

    /** Set whenever the HUD hook runs, even if the minimap is hidden. */
    private static volatile boolean hudHookFired;

    /** CPU-side terrain pixels, one per block across the tile window. */
    static final int[] MOSAIC = new int[TEXTURE_SIZE * TEXTURE_SIZE];

    /** Index of the lighting variant drawn from each tile. */
    private static int displayLevel;

    /** Player position interpolated to this frame's partial tick. */
    private static double renderPx;

    /**
     * Interpolated player height, used for vertical fading, height arrows and the cave slice.
     */
    private static double renderPy;
    private static double renderPz;
    /**
     * Partial tick of this frame, reused to interpolate mob positions, other players and head yaw
     * so every marker moves in step with the player.
     */
    private static float renderPartial;

    /** Sub-block offset, in screen pixels, applied to the classic terrain blit. */
    private static float shiftX;

    /**
     * Vertical counterpart of shiftX, taken from the fractional part of the z sample start.
     */
    private static float shiftY;
    /**
     * Side reported by lastDisplaySize(); it holds 128 until the first drawn frame.
     */
    private static int lastDisplaySize = 128;
    /**
     * Most recent result of MinimapPlacement.place; lastPlacement() exposes it only while it is
     * under 200 ms old.
     */
    private static MinimapPlacement.Placement lastPlacement;
    /** {@link System#nanoTime} when {@link #lastPlacement} was recorded. */
    private static long lastPlacementNanos;
    /** Tint for the classic terrain blit: minimap opacity and night shading. */
    private static int terrainTint = 0xFFFFFFFF;

    /**
     * Minimap opacity from 0 to 1, applied to the panel colour and handed to MinimapCanvas for the
     * textured terrain.
     */
    private static float backgroundAlpha = 1f;

    /** Anti-aliased player arrow textures, built on first use. */
    private static DynamicTexture smoothArrowBodyTex;
    /**
     * Both arrow textures are built white and registered under the ids below, so blits supply the
     * colour through their tint.
     */
    private static DynamicTexture smoothArrowShadowTex;
    private static Identifier smoothArrowBodyId;
    private static Identifier smoothArrowShadowId;

    /** Requests and repaints the tiles chosen by {@code refresh} around the given centre chunk. */
    private static void rebuild(Level level, int chunkX, int chunkZ, MinimapTileCache.ScanMode mode, int playerY, Refresh refresh) {
        // The centre is stored first because paintArrived, markDirtyTiles, mosaicAt and
        // drawTerrain all map world chunks through it.
        centerChunkX = chunkX;
        centerChunkZ = chunkZ;
        TILES.focus(chunkX, chunkZ, GRID_CHUNKS / 2);
        // Only a full-window rebuild paints; MISSING and SWEEP just issue requests and update
        // missingMask, leaving the painting to paintArrived once tiles come back.
        boolean full = refresh == Refresh.FULL_WINDOW;
        // Null in the textured mode, so paintTile then fills MOSAIC only.
        NativeImage pixels = full ? classicPixels() : null;
        int half = GRID_CHUNKS / 2;
        int tileSize = MinimapTileCache.TILE_SIZE;
        // The start is taken modulo the current visible count because that count may have shrunk
        // since the cursor moved. Example: cursor 8 with 9 visible tiles starts at rank 8, this
        // sweep covers ranks 8 and 0, and the cursor becomes (8 + 2) % 9 = 1.
        int sweepStart = refreshCursor % visibleTileCount;
        if (refresh == Refresh.SWEEP) {
            refreshCursor = (sweepStart + SWEEP_TILES) % visibleTileCount;
        }
        boolean busy = false;
        boolean missing = false;
        // Walks all 1089 grid tiles in centre-out order, so requests go to the cache nearest-first
        // even when only some tiles are selected.
        for (int p = 0; p < TILE_ORDER.length; p++) {
            int key = TILE_ORDER[p];
            // Keys are laid out as z × 33 + x; subtracting half gives an offset from the centre in
            // −16..16. Example: key 0 is (−16, −16) and key 544 is (0, 0).
            int cx = key % GRID_CHUNKS - half;
            int cz = key / GRID_CHUNKS - half;
            boolean nearPlayer = cx == 0 && cz == 0;
            // A rank joins this sweep when its distance past sweepStart, wrapping around the
            // visible count, is below SWEEP_TILES; ranks beyond the visible ring never sweep.
            boolean sweep = p < visibleTileCount
                    && Math.floorMod(p - sweepStart, visibleTileCount) < SWEEP_TILES;
            boolean selected = switch (refresh) {
                case FULL_WINDOW -> true;
                case MISSING -> missingMask[key];
                // Sweeps always include the player's own tile besides the cursor tiles.
                case SWEEP -> nearPlayer || sweep;
            };
            if (selected) {
                int tileX = chunkX + cx;
                int tileZ = chunkZ + cz;
                // Tiles past requestCount are still painted by a full rebuild, as hatching when
                // uncached, but are never requested.
                boolean wanted = p < requestCount;
                // Freshness is read before any request, so a tile requested here stays flagged as
                // missing until paintArrived rechecks it.
                boolean fresh = TILES.isFreshFor(tileX, tileZ, mode, playerY);
                // Sweeps re-request even fresh tiles so that changes eventually show up.
                if (wanted && (!fresh || refresh == Refresh.SWEEP)) {
                    // A busy result shortens the next retry to BUSY_RETRY_MILLIS.
                    busy |= TILES.request(level, tileX, tileZ, mode, playerY) == MinimapTileCache.BUSY;
                }
                // Outside the requested ring the flag is cleared, so such tiles never trigger
                // MISSING retries.
                missingMask[key] = wanted && !fresh;
                if (full) {
                    // Each cached tile holds several lighting variants; displayLevel picks one,
                    // clamped to the last when the tile has fewer, and an uncached tile gets the
                    // hatching pattern.
                    int[][] levels = TILES.cached(tileX, tileZ);
                    paintTile(pixels, (cx + half) * tileSize, (cz + half) * tileSize, tileSize,
                            levels == null ? null : levels[Math.min(displayLevel, levels.length - 1)]);
                }
            }
            // Gathered over all tiles, selected or not, so hasMissingTiles reflects the whole
            // window after any refresh kind.
            missing |= missingMask[key];
        }
        if (full) {
            // After a full repaint the cache is trimmed around the new centre, and the texture
            // upload and canvas invalidation happen once for the whole window instead of per tile.
            TILES.retainWithin(chunkX, chunkZ, TILE_RETENTION_RADIUS_CHUNKS);
            finishPaint();
        }
        hasMissingTiles = missing;
        // A sweep that met no busy reply leaves the retry time alone; any other rebuild schedules
        // the next MISSING attempt 50 ms ahead when the cache was busy and 500 ms ahead otherwise.
        if (refresh != Refresh.SWEEP || busy) {
            nextRetryAtMillis = System.currentTimeMillis() + (busy ? BUSY_RETRY_MILLIS : MISSING_TILE_RETRY_MILLIS);
        }
    }

    /**
     * Paints the tiles drained this frame into MOSAIC, and into the texture for classic colours,
     * then recomputes their missing flags. It only runs on frames without a full rebuild and
     * receives the Y of the last rebuild, so freshness is judged against the same Y the requests
     * used.
     */
    private static void paintArrived(MinimapTileCache.ScanMode mode, int playerY) {
        if (ARRIVED.isEmpty()) {
            return;
        }
        // Null in the textured mode; paintTile then writes MOSAIC only and finishPaint skips the
        // upload.
        NativeImage pixels = classicPixels();
        boolean painted = false;
        for (int i = 0; i < ARRIVED.size(); i++) {
            long k = ARRIVED.getLong(i);
            int tileX = MinimapTileCache.keyX(k);
            int tileZ = MinimapTileCache.keyZ(k);
            // Tiles outside the current window are skipped.
            int cx = tileX - centerChunkX + GRID_CHUNKS / 2;
            int cz = tileZ - centerChunkZ + GRID_CHUNKS / 2;
            if (cx < 0 || cx >= GRID_CHUNKS || cz < 0 || cz >= GRID_CHUNKS) {
                continue;
            }
            int[][] levels = TILES.cached(tileX, tileZ);
            // Keys without cached levels are skipped and keep their previous pixels and missing
            // flag.
            if (levels == null) {
                continue;
            }
            paintTile(pixels, cx * MinimapTileCache.TILE_SIZE, cz * MinimapTileCache.TILE_SIZE, MinimapTileCache.TILE_SIZE,
                    levels[Math.min(displayLevel, levels.length - 1)]);
            // Rechecks the tile now that data is present: it stays flagged only if it is inside
            // the requested ring and still not fresh for this mode and Y, so a stale arrival leads
            // to another MISSING request.
            missingMask[cz * GRID_CHUNKS + cx] = TILE_POSITION[cz * GRID_CHUNKS + cx] < requestCount
                    && !TILES.isFreshFor(tileX, tileZ, mode, playerY);
            painted = true;
        }
        // Upload and canvas invalidation happen once per frame, and only if at least one tile was
        // painted.
        if (painted) {
            finishPaint();
        }
    }

    /** A block changed; marks its chunk tile, and the neighbouring tiles for blocks on the east or south edge. */
    public static void blockChanged(int x, int z) {
        // Arithmetic shift floors toward negative infinity, so x = −1 lands in chunk −1 and x = 31
        // in chunk 1.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Example: x = 31, z = 5 has low bits 15 and 5, so chunks (1, 0) and (2, 0) are marked; x
        // = −1 also has low bits 15, marking chunk −1 and chunk 0.
        boolean east = (x & 15) == 15;
        boolean south = (z & 15) == 15;
        markDirty(chunkX, chunkZ);
        if (east) markDirty(chunkX + 1, chunkZ);
        if (south) markDirty(chunkX, chunkZ + 1);
        if (east && south) markDirty(chunkX + 1, chunkZ + 1);
    }

    /** Queues a chunk tile for invalidation; past {@link #DIRTY_LIMIT} the queue overflows into a full clear. */
    public static void markDirty(int chunkX, int chunkZ) {
        // Before the texture exists nothing has been drawn, and after an overflow the pending full
        // clear already covers every tile, so further keys are dropped.
        if (texture == null || dirtyOverflow) {
            return;
        }
        // At the cap the queue is emptied and the overflow flag set; the next drawn frame then
        // clears all tiles rather than invalidating 8192 entries one by one.
        if (DIRTY.size() >= DIRTY_LIMIT) {
            dirtyOverflow = true;
            DIRTY.clear();
            return;
        }
        DIRTY.add(MinimapTileCache.key(chunkX, chunkZ));
    }

    /** Invalidates the queued tiles and schedules a prompt retry for those inside the request window. */
    private static void markDirtyTiles(long now) {
        if (DIRTY.isEmpty()) {
            return;
        }
        // Each key is removed as it is read; DIRTY is a concurrent set, so a key added meanwhile
        // is either handled in this pass or left for the next frame.
        Iterator<Long> it = DIRTY.iterator();
        while (it.hasNext()) {
            long k = it.next();
            it.remove();
            int tileX = MinimapTileCache.keyX(k);
            int tileZ = MinimapTileCache.keyZ(k);
            // Every queued tile is invalidated in the cache, even one far outside the window.
            TILES.invalidate(tileX, tileZ);
            // Converts to window coordinates around the current centre; only tiles inside the
            // window and within the requested ring are flagged for a retry.
            int cx = tileX - centerChunkX + GRID_CHUNKS / 2;
            int cz = tileZ - centerChunkZ + GRID_CHUNKS / 2;
            if (cx >= 0 && cx < GRID_CHUNKS && cz >= 0 && cz < GRID_CHUNKS
                    && TILE_POSITION[cz * GRID_CHUNKS + cx] < requestCount) {
                missingMask[cz * GRID_CHUNKS + cx] = true;
                hasMissingTiles = true;
                // Brings the next MISSING rebuild within 100 ms without delaying one that is
                // already due sooner.
                nextRetryAtMillis = Math.min(nextRetryAtMillis, now + 100L);
            }
        }
    }

    /**
     * Texture pixels that MOSAIC is mirrored into, or null in the textured mode, where
     * MinimapCanvas reads MOSAIC directly and the dynamic texture is left untouched.
     */
    private static NativeImage classicPixels() {
        return VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES
                ? null : texture.getPixels();
    }

    /**
     * Runs once after a batch of paints: uploads the texture for the classic modes and calls
     * MinimapCanvas.markStale in every mode.
     */
    private static void finishPaint() {
        if (VoxyMapSettings.minimapColors() != VoxyMapSettings.MinimapColors.TEXTURES) texture.upload();
        MinimapCanvas.markStale();
    }

    /**
     * Copies a tile's colours row by row into MOSAIC at (baseX, baseY) with TEXTURE_SIZE as the
     * stride, and mirrors each pixel into the texture when pixels is non-null; a null colour array
     * paints the unloaded hatching instead.
     */
    private static void paintTile(NativeImage pixels, int baseX, int baseY, int size, int[] colors) {
        for (int y = 0; y < size; y++) {
            int row = (baseY + y) * TEXTURE_SIZE + baseX;
            if (colors != null) {
                System.arraycopy(colors, y * size, MOSAIC, row, size);
            } else {
                // Diagonal hatching: + binds tighter than &, so this tests (x + y) & 3 and tints
                // one pixel in four per row, shifted by one on each row; all other pixels are
                // fully transparent.
                for (int x = 0; x < size; x++) MOSAIC[row + x] = (x + y & 3) == 0
                        ? UNLOADED_CHUNK_HINT_COLOR : 0;
            }
            // NativeImage takes ABGR values, so each ARGB mosaic value is swapped before it is
            // written.
            if (pixels != null) for (int x = 0; x < size; x++) {
                pixels.setPixelABGR(baseX + x, baseY + y, argbToAbgr(MOSAIC[row + x]));
            }
        }
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green. Example: 0x80112233 becomes
     * 0x80332211.
     */
    static int argbToAbgr(int argb) {
        int a = argb >>> 24 & 0xFF;
        int r = argb >>> 16 & 0xFF;
        int g = argb >>> 8 & 0xFF;
        int b = argb & 0xFF;
        return a << 24 | b << 16 | g << 8 | r;
    }

    // ---- On-screen extraction ----

    private MinimapRenderer() {
    }

    /**
     * Runs once per HUD frame in a fixed order: interpolated position, then size and reach, then
     * scan mode and look, then the tile refresh and only then drawing, so everything drawn this
     * frame uses the window just rebuilt.
     */
    public static void extract(GuiGraphicsExtractor g, Minecraft minecraft) {
        // Recorded before every early return, so hudHookFired reports that the hook runs even
        // while the minimap is off or hidden.
        hudHookFired = true;
        if (!VoxyMapSettings.minimapEnabled() || !ServerRules.minimapAllowed()
                || minecraft.level == null || minecraft.player == null || VoxyMapCameraController.isActive()
                || minecraft.gui.hud.isHidden()) {
            return;
        }
        if (hiddenByScreen(minecraft)) {
            return;
        }

        Player player = minecraft.player;
        Level level = minecraft.level;
        // Fraction of the way from the previous tick to the current one, used to interpolate the
        // player and every marker.
        renderPartial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        renderPx = Mth.lerp(renderPartial, player.xo, player.getX());
        renderPy = Mth.lerp(renderPartial, player.yo, player.getY());
        renderPz = Mth.lerp(renderPartial, player.zo, player.getZ());
        // The window centre uses the current rather than the interpolated position; flooring
        // before floorDiv keeps negatives in the right chunk, so x = −0.5 floors to −1 and lands
        // in chunk −1.
        int playerChunkX = Math.floorDiv((int) Math.floor(player.getX()), 16);
        int playerChunkZ = Math.floorDiv((int) Math.floor(player.getZ()), 16);
        // Surface tiles are keyed on this feet Y; cave and layer modes replace it with the slice Y
        // further down.
        int playerY = (int) Math.floor(player.getY());
        ResourceKey<Level> dimension = level.dimension();
        ensureTexture(minecraft);
        TILES.bindLevel(level);
        // Screen pixels per world block, the scale for every world-to-screen conversion this
        // frame.
        double scale = VoxyMapSettings.minimapPixelsPerBlock();

        List<MinimapInfo.Line> infoLines = MinimapInfo.lines(minecraft);
        // Seven pixels of padding plus 10 per line; with two lines the info bar reserves 27
        // pixels.
        int infoHeight = infoLines.isEmpty() ? 0 : 7 + infoLines.size() * INFO_LINE_HEIGHT;
        // In the top-right corner the minimap moves down to clear the status effect icons.
        VoxyMapSettings.MinimapCorner corner = VoxyMapSettings.minimapCorner();
        int shift = corner == VoxyMapSettings.MinimapCorner.TOP_RIGHT ? effectOffset(player) : 0;

        // Zoom enlarges the on-screen size by 1.6 while the block scale stays, so more blocks
        // become visible.
        int fullSize = VoxyMapClient.isMinimapZoomHeld()
                ? Math.round(VoxyMapSettings.minimapSize().pixels() * ZOOM_SCALE)
                : VoxyMapSettings.minimapSize().pixels();
        // Room left after the margins, the info bar and the effect shift caps the size, with 64 as
        // the floor.
        int displaySize = fitSize(fullSize, g.guiWidth() - MARGIN * 2, g.guiHeight() - MARGIN * 2 - infoHeight - shift);
        lastDisplaySize = displaySize;
        boolean circle = VoxyMapSettings.minimapShape() == VoxyMapSettings.MinimapShape.CIRCLE;
        double mapRotation = 0.0;
        if (VoxyMapSettings.minimapRotates()) {
            double facingX = PlayerViewConeGeometry.directionX(player.getViewYRot(renderPartial));
            double facingZ = PlayerViewConeGeometry.directionZ(player.getViewYRot(renderPartial));
            // Angle chosen so the facing vector maps straight up: for unit facing (fx, fz),
            // rotatedX gives fx·(−fz) − fz·(−fx) = 0 and rotatedZ gives −(fx² + fz²) = −1.
            mapRotation = Math.atan2(-facingX, -facingZ);
        }
        // The sampled window is the displayed square sized to world blocks (its diagonal half-width when
        // rotated).
        double displayRadius = displaySize / 2.0 / scale;
        // A rotated square needs √2 (1.4143) times its half-width to keep the corners covered,
        // while a circle inside the square does not. Example: size 128 at 2 pixels per block is a
        // 32-block radius, padded to about 45.3 when rotated.
        double rotationPad = mapRotation != 0.0 && !circle ? 1.4143 : 1.0;
        double wantedBlitRadius = Math.min(displayRadius * rotationPad, MAX_BLIT_RADIUS);
        // Tiles are requested over a wider ring than is visible.
        visibleTileCount = visibleTileCount(wantedBlitRadius);
        // Request ring: the blit radius times 1.6 plus 32 blocks, capped at 252. Example: a
        // 64-block radius becomes 134.4 blocks, which visibleTileCount turns into a radius of
        // ceil(8.4) + 1 = 10 chunks.
        int wantedRequestCount = visibleTileCount(Math.min(wantedBlitRadius * ZOOM_SCALE + 32.0,
                MAX_BLIT_RADIUS));
        // A new request ring forces a full rebuild, so requests and missingMask follow the new
        // cut.
        boolean reachChanged = wantedRequestCount != requestCount;
        requestCount = wantedRequestCount;

        ClientLevel clientLevel = (ClientLevel) level;
        boolean hasCeiling = level.dimensionType().hasCeiling();
        boolean cavesAllowed = ServerRules.cavesAllowed(level.dimension().equals(Level.NETHER));
        // The minimap follows the full map's cave or layer view only when caves are allowed and
        // the follow setting is on; a layer view takes precedence over a cave view.
        boolean viewingCaves = cavesAllowed && VoxyMapSettings.minimapFollowsMap()
                && MapViewState.cave && !MapViewState.layers;
        boolean viewingLayers = cavesAllowed && VoxyMapSettings.minimapFollowsMap()
                && MapViewState.layers;
        // NO_CAVE means no cave slice, which selects the surface scan mode below. ALWAYS
        // starts the slice 4 blocks above the player's feet.
        int caveStart = !cavesAllowed ? TerrainTone.NO_CAVE : (viewingLayers || viewingCaves)
                ? MapViewState.effectiveSlice(clientLevel, renderPy) : switch (VoxyMapSettings.caveMode()) {
                    case AUTO -> TerrainTone.caveStart(clientLevel, renderPx, renderPy, renderPz);
                    // With caves set to OFF, dimensions with a ceiling still get a slice from
                    // TerrainTone.caveStart; all others scan the surface.
                    case OFF -> hasCeiling
                            ? TerrainTone.caveStart(clientLevel, renderPx, renderPy, renderPz)
                            : TerrainTone.NO_CAVE;
                    case ALWAYS -> (int) Math.floor(renderPy) + 4;
                };
        // Layers when viewing layers, surface when there is no slice, and cave otherwise.
        MinimapTileCache.ScanMode mode = viewingLayers
                ? MinimapTileCache.ScanMode.LAYERS
                : caveStart == TerrainTone.NO_CAVE
                        ? MinimapTileCache.ScanMode.SURFACE : MinimapTileCache.ScanMode.CAVE;
        // Layer and cave modes key their tiles on the slice Y instead of the player's.
        if (mode != MinimapTileCache.ScanMode.SURFACE) playerY = caveStart;
        // The shading environment for this slice goes to the tile cache, and displayLevel picks
        // the lighting variant each tile shows; a change of that index repaints the whole window
        // from the cached variants.
        ShadeEnv env = TerrainTone.environment(clientLevel, caveStart);
        TILES.setEnvironment(env);
        int newDisplayLevel = TerrainTone.displayLevel(clientLevel, env.levels());
        boolean lightingChanged = newDisplayLevel != displayLevel;
        displayLevel = newDisplayLevel;
        // The slime seed is read only while the slime overlay is on, so turning the overlay off
        // also changes the look.
        TileLook look = new TileLook(VoxyMapSettings.minimapColors(), VoxyMapSettings.mapOverlays(),
                VoxyMapSettings.overlayShown(MapOverlay.SLIME_CHUNKS)
                        ? MinimapOverlays.slimeSeed(level) : null);
        // A dirty-queue overflow is folded into colorsChanged: it clears every tile and triggers a
        // full rebuild, just like a change of look.
        boolean overflow = dirtyOverflow;
        boolean colorsChanged = !look.equals(lastLook) || overflow;
        if (overflow) dirtyOverflow = false;
        if (colorsChanged) { TILES.clear(); lastLook = look; }

        // Compared with the centre of the last rebuild, so crossing a chunk border rebuilds the
        // window around the new chunk.
        boolean moved = centerChunkX != playerChunkX || centerChunkZ != playerChunkZ;
        boolean dimensionChanged = !dimension.equals(lastDimension) || level != lastLevel;
        boolean modeChanged = mode != lastMode;
        // Cave and layer tiles depend on the slice Y, so any change of it rebuilds; surface mode
        // does not rebuild on Y changes, and lastRebuildPlayerY keeps the Y of the last full
        // rebuild.
        boolean verticalRefresh = mode != MinimapTileCache.ScanMode.SURFACE
                && playerY != lastRebuildPlayerY;
        long now = System.currentTimeMillis();

        // Keys are drained every frame but painted only on frames without a full rebuild, since a
        // full rebuild already paints every window tile from the cache.
        ARRIVED.clear();
        TILES.drain(ARRIVED::add);
        if (moved || dimensionChanged || modeChanged || verticalRefresh || colorsChanged
                || lightingChanged || reachChanged) {
            // These last-seen values change only on a full rebuild, so MISSING retries, sweeps and
            // paintArrived keep using lastRebuildPlayerY.
            lastDimension = dimension;
            lastLevel = level;
            lastMode = mode;
            lastRebuildPlayerY = playerY;
            rebuild(level, playerChunkX, playerChunkZ, mode, playerY, Refresh.FULL_WINDOW);
        } else {
            // A quiet frame paints what arrived, turns queued block changes into invalidations,
            // then runs at most one of a MISSING retry or a background sweep, the retry taking
            // priority.
            paintArrived(mode, lastRebuildPlayerY);
            markDirtyTiles(now);
            if (hasMissingTiles && now >= nextRetryAtMillis) {
                rebuild(level, centerChunkX, centerChunkZ, mode, lastRebuildPlayerY, Refresh.MISSING);
            } else if (now >= nextBackgroundRefreshAtMillis) {
                nextBackgroundRefreshAtMillis = now + SWEEP_MILLIS;
                rebuild(level, centerChunkX, centerChunkZ, mode, lastRebuildPlayerY, Refresh.SWEEP);
            }
        }
        // Stamped with System.nanoTime so lastPlacement() stops reporting it soon after the
        // minimap stops being drawn.
        MinimapPlacement.Placement placement = MinimapPlacement.place(g.guiWidth(), g.guiHeight(), displaySize,
                infoHeight, corner, VoxyMapSettings.minimapX(), VoxyMapSettings.minimapY(), shift);
        lastPlacement = placement;
        lastPlacementNanos = System.nanoTime();
        int originX = placement.x();
        int originY = placement.y();

        float opacity = VoxyMapSettings.minimapOpacity().alpha();
        boolean textured = VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES;
        // Night shading darkens only classic surface colours in dimensions with skylight; textured
        // colours and the cave and layer views stay at full brightness.
        double dim = !textured && mode == MinimapTileCache.ScanMode.SURFACE
                && level.dimensionType().hasSkyLight() && VoxyMapSettings.minimapNightShading()
                ? MinimapPlacement.nightBrightness(level.getSkyDarken()) : 1.0;
        // Opacity becomes the alpha over white before the night factor is applied. Example:
        // opacity 0.5 gives alpha round(127.5) = 128, so 0x80FFFFFF before dimming.
        terrainTint = MapColorMath.scale(Math.round(opacity * 255) << 24 | 0x00FFFFFF, dim);
        backgroundAlpha = opacity;

        // The centre is the origin plus half the size, rounded down for odd sizes; every marker,
        // line and letter below is positioned from it.
        View view = new View(originX, originY, displaySize,
                originX + displaySize / 2, originY + displaySize / 2,
                scale, Math.cos(mapRotation), Math.sin(mapRotation), circle);

        // Background and terrain clip themselves; the scissor that follows covers only the
        // overlays, and the frame is drawn after it so its rim is not cut off.
        drawBackground(g, view);
        drawTerrain(g, view, player, wantedBlitRadius, mapRotation);

        g.enableScissor(originX, originY, originX + displaySize, originY + displaySize);
        drawChunkGrid(g, player, view, displayRadius);
        drawRoute(g, view);
        drawMarkers(g, minecraft, view, displayRadius);
        drawCardinalLetters(g, minecraft, view);
        g.disableScissor();

        drawFrame(g, view);
        // The info bar sits above the map when the placement asks for it and 3 pixels below
        // otherwise; it is at least 4 pixels wider than the map and, when right-anchored, starts
        // from the map's right edge plus 2.
        int infoY = placement.infoAbove() ? originY - infoHeight : originY + displaySize + 3;
        drawInfoBar(g, minecraft, infoLines, placement.anchorRight() ? originX + displaySize + 2 : originX - 2,
                infoY, displaySize + 4, placement.anchorRight());
    }

    /** The mosaic pixel at world {@code (x, z)}, or 0 if outside the sampled window. */
    public static int mosaicAt(int x, int z) {
        // Shifting by 4 turns the window's corner chunk into blocks. Example: with the centre at
        // chunk (0, 0) the corner is block −256, so world x = 0 reads column 256, the first column
        // of the centre chunk.
        int mx = x - (centerChunkX - GRID_CHUNKS / 2 << 4);
        int mz = z - (centerChunkZ - GRID_CHUNKS / 2 << 4);
        return mx < 0 || mx >= TEXTURE_SIZE || mz < 0 || mz >= TEXTURE_SIZE
                ? 0 : MOSAIC[mz * TEXTURE_SIZE + mx];
    }

    /** Whether the HUD hook has run at least once. */
    public static boolean hudHookFired() {
        return hudHookFired;
    }

    /** The side, in screen pixels, of the most recently drawn minimap. */
    public static int lastDisplaySize() {
        return lastDisplaySize;
    }

    /** The placement recorded within the last 200 ms, or null if the minimap has not been drawn that recently. */
    public static MinimapPlacement.Placement lastPlacement() {
        // 200,000,000 ns is 200 ms; an older placement is reported as null.
        return System.nanoTime() - lastPlacementNanos < 200_000_000L ? lastPlacement : null;
    }

    /** Drops the level-bound caches so nothing of the previous level is kept. */
    public static void forgetLevel() {
        // Clearing lastLevel forces a full rebuild on the next drawn frame, even if the same
        // dimension comes back.
        lastLevel = null;
        TILES.forget();
        MinimapInfo.forgetLevel();
        OreMaskController.forgetModels();
    }

    /** Whether the open screen hides the minimap under the user's visibility setting. */
    public static boolean hiddenByScreen(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        // Chat and the layout editor never hide the minimap, whatever the visibility setting says.
        if (screen == null || screen instanceof ChatScreen || screen instanceof MinimapLayoutScreen) {
            return false;
        }
        // The full-screen map and the window map always hide the minimap.
        if (screen instanceof MapScreen || screen instanceof WindowMapScreen) return true;
        return switch (VoxyMapSettings.minimapScreenVisibility()) {
            case ALWAYS -> false;
            case HIDE_IN_INVENTORIES -> screen instanceof AbstractContainerScreen;
            case HIDE_IN_ALL_SCREENS -> true;
        };
    }

    /**
     * Clamps the wanted size into the safe area but never below 64. Example: wanting 128 with 200
     * × 50 available yields 64, so the map overruns a very short screen.
     */
    static int fitSize(int desiredSize, int safeWidth, int safeHeight) {
        return Math.max(MIN_DISPLAY_SIZE, Math.min(desiredSize, Math.min(safeWidth, safeHeight)));
    }

    /** The pixels the top-right corner moves down to clear the status effect rows. */
    private static int effectOffset(Player player) {
        // Only effects that show an icon count, and each kind present reserves one 26-pixel row,
        // so beneficial and harmful effects together give 52.
        boolean beneficial = false;
        boolean harmful = false;
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            if (effect.getEffect().value().isBeneficial()) beneficial = true; else harmful = true;
        }
        return (beneficial ? EFFECT_ROW_HEIGHT : 0) + (harmful ? EFFECT_ROW_HEIGHT : 0);
    }

    /**
     * The square gets a 2-pixel border on every side, hence size + 4; the circle gets a disc one
     * pixel wider than its radius.
     */
    private static void drawBackground(GuiGraphicsExtractor g, View view) {
        if (!view.circle() && UiStyles.current().vanilla()) {
            UiStyles.current().minimapBack(g, view.screenX() - 2, view.screenY() - 2,
                    view.size() + 4, view.size() + 4, backgroundColor(), 1.0f);
        } else if (!view.circle()) {
            Shape.fill(g, view.screenX() - 2, view.screenY() - 2,
                    view.size() + 4, view.size() + 4, 4.0f, backgroundColor());
        } else {
            drawDisc(g, view.centerX(), view.centerY(), view.radius() + 1, 0, backgroundColor());
        }
    }

    /**
     * Draws the rim after the overlays. In the vanilla style, the square uses the style's frame,
     * while the circle gets a black ring from the radius out to radius + 2 under a grey one from
     * radius + 0.5 to radius + 1.5. Outside the vanilla style, it draws a rounded stroke or a dark
     * ring and a translucent white ring of the same sizes.
     */
    private static void drawFrame(GuiGraphicsExtractor g, View view) {
        boolean vanilla = UiStyles.current().vanilla();
        if (!view.circle() && vanilla) {
            UiStyles.current().minimapFrame(g, view.screenX() - 2, view.screenY() - 2,
                    view.size() + 4, view.size() + 4, 1.0f);
        } else if (view.circle() && vanilla) {
            drawDisc(g, view.centerX(), view.centerY(), view.radius() + 2.0, view.radius(), 0xFF000000);
            drawDisc(g, view.centerX(), view.centerY(), view.radius() + 1.5, view.radius() + 0.5, 0xFF8B8B8B);
        } else if (!view.circle()) {
            Shape.stroke(g, view.screenX() - 2, view.screenY() - 2,
                    view.size() + 4, view.size() + 4,
                    4.0f, 1.0f, FRAME_COLOR);
        } else {
            drawDisc(g, view.centerX(), view.centerY(), view.radius() + 2.0, view.radius(), 0xF40D0D10);
            drawDisc(g, view.centerX(), view.centerY(), view.radius() + 1.5, view.radius() + 0.5, FRAME_COLOR);
        }
    }

    /** Fills a disc of the given radius row by row, leaving a hole of radius {@code hole} when it is positive. */
    private static void drawDisc(GuiGraphicsExtractor g, int centerX, int centerY,
                                 double radius, double hole, int color) {
        // Rows run from floor(centreY − radius) up to, but not including, ceil(centreY + radius);
        // each is measured at its vertical middle, py + 0.5.
        for (int py = (int) Math.floor(centerY - radius); py < (int) Math.ceil(centerY + radius); py++) {
            double dy = py + 0.5 - centerY;
            double span = halfChord(radius, dy);
            if (span <= 0) {
                continue;
            }
            // A hole of radius 0 yields a zero chord, so the whole row is filled; otherwise the
            // row is split into two fills either side of the gap.
            double innerSpan = halfChord(hole, dy);
            // Example: radius 10 at dy = 6 gives a half chord of 8, so the row spans centre − 8 to
            // centre + 8.
            int left = (int) Math.round(centerX - span);
            int right = (int) Math.round(centerX + span);
            if (innerSpan <= 0) {
                g.fill(left, py, right, py + 1, color);
            } else {
                int gapLeft = (int) Math.round(centerX - innerSpan);
                int gapRight = (int) Math.round(centerX + innerSpan);
                g.fill(left, py, gapLeft, py + 1, color);
                g.fill(gapRight, py, right, py + 1, color);
            }
        }
    }

    /**
     * The vanilla style uses its own dark colour; either way the alpha is scaled by the opacity,
     * so 0xF0 at opacity 0.5 becomes 240 × 128 / 255 = 120.
     */
    private static int backgroundColor() {
        int color = UiStyles.current().vanilla() ? 0xF0100010 : BACKGROUND_COLOR;
        return scaleAlpha(color, Math.round(backgroundAlpha * 255));
    }

    /** Half-width of the disc's chord at row offset {@code dy} from its centre; zero past the edge. */
    static double halfChord(double radius, double dy) {
        // Pythagoras on the disc, √(r² − dy²). Example: r = 5 and dy = 3 give 4.
        double insideSquare = radius * radius - dy * dy;
        return insideSquare > 0 ? Math.sqrt(insideSquare) : 0;
    }

    private static void drawTerrain(GuiGraphicsExtractor g, View view, Player player,
                                     double wantedBlitRadius, double mapRotation) {
        // Blit square in blocks, two wider than twice the padded radius, so partial blocks at the
        // edges are still covered after the sub-block shift. Example: a radius of 45.3 gives 2 ×
        // (46 + 1) = 94 blocks, shown as 188 pixels at 2 pixels per block.
        int blitSize = 2 * ((int) Math.ceil(wantedBlitRadius) + 1);
        int screenSize = (int) Math.round(blitSize * view.scale());
        // World block at the mosaic's top-left corner.
        double originX = (centerChunkX - GRID_CHUNKS / 2) << 4;
        double originZ = (centerChunkZ - GRID_CHUNKS / 2) << 4;
        // Sample from a whole block; the fractional part becomes a screen shift.
        double exactU = renderPx - blitSize / 2.0 - originX;
        double exactV = renderPz - blitSize / 2.0 - originZ;
        // Sampling from a whole block and moving the quad by the remainder keeps texels
        // block-aligned. Example: exactU = 213.3 at scale 2 samples from u = 213 and shifts the
        // quad 0.6 pixels.
        float u = (float) Math.floor(exactU);
        float v = (float) Math.floor(exactV);
        shiftX = (float) ((exactU - u) * view.scale());
        shiftY = (float) ((exactV - v) * view.scale());
        // The blit square is centred on the view, so after the shift the interpolated player
        // position lands in the middle.
        int blitX = view.centerX() - screenSize / 2;
        int blitY = view.centerY() - screenSize / 2;
        // Square views clip with one scissor; circles are cut into one-pixel rows, each clipped to
        // its chord and blitted on its own, so the terrain takes the disc's shape.
        if (!view.circle()) {
            g.enableScissor(view.screenX(), view.screenY(), view.screenX() + view.size(), view.screenY() + view.size());
            blitTerrain(g, view, blitX, blitY, u, v, screenSize, blitSize, mapRotation);
            g.disableScissor();
        } else {
            double radius = view.radius();
            for (int py = 0; py < view.size(); py++) {
                // Offset of the row's middle from the view centre, counted from the top of the
                // view.
                double span = halfChord(radius, py + 0.5 - radius);
                if (span <= 0) {
                    continue;
                }
                int row = view.screenY() + py;
                g.enableScissor((int) Math.floor(view.centerX() - span), row,
                        (int) Math.ceil(view.centerX() + span), row + 1);
                blitTerrain(g, view, blitX, blitY, u, v, screenSize, blitSize, mapRotation);
                g.disableScissor();
            }
        }
    }

    /**
     * The terrain fill. Textured colours are drawn by {@link MinimapCanvas} from the mosaic; the classic colours
     * blit the dynamic texture.
     */
    private static void blitTerrain(GuiGraphicsExtractor g, View view, int blitX, int blitY,
                                    float u, float v, int screenSize, int blitSize, double mapRotation) {
        // In the textured mode MinimapCanvas draws straight from MOSAIC, given the window's corner
        // block, the interpolated position and half the blit size; the pose rotation and shift
        // below are not used, and the angle is passed along instead.
        if (VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES) {
            MinimapCanvas.draw(g, Minecraft.getInstance(), MOSAIC, (centerChunkX - GRID_CHUNKS / 2) << 4,
                    (centerChunkZ - GRID_CHUNKS / 2) << 4, renderPx, renderPz, blitSize / 2,
                    view.scale(), view.centerX(), view.centerY(), mapRotation, backgroundAlpha);
            return;
        }
        g.pose().pushMatrix();
        // Rotation is about the view centre, and the shift is applied after it in the rotated
        // frame, so it moves along the world axes as the terrain turns.
        if (mapRotation != 0) {
            g.pose().translate(view.centerX(), view.centerY());
            g.pose().rotate((float) mapRotation);
            g.pose().translate(-view.centerX(), -view.centerY());
        }
        g.pose().translate(-shiftX, -shiftY);
        // Draws blitSize × blitSize texels from (u, v) into a screenSize square, tinted by
        // terrainTint for opacity and night shading.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE_ID,
                blitX, blitY, u, v, screenSize, screenSize, blitSize, blitSize,
                TEXTURE_SIZE, TEXTURE_SIZE, terrainTint);
        g.pose().popMatrix();
    }

    private static void drawInfoBar(GuiGraphicsExtractor g, Minecraft minecraft, List<MinimapInfo.Line> lines,
                                    int anchorX, int top, int minWidth, boolean rightAnchored) {
        if (lines.isEmpty()) {
            return;
        }
        // The bar is at least as wide as the map plus 4 and widens to fit the longest line plus 10
        // pixels of padding; a right-anchored bar grows to the left.
        int width = minWidth;
        for (MinimapInfo.Line line : lines) {
            width = Math.max(width, minecraft.font.width(line.text()) + 10);
        }
        int left = rightAnchored ? anchorX - width : anchorX;
        int height = 6 + lines.size() * 10;
        UiStyle st = UiStyles.current();
        if (st.vanilla()) {
            for (int i = 0; i < lines.size(); i++) {
                MinimapInfo.Line line = lines.get(i);
                // The vanilla style swaps the two known red and grey line colours for brighter
                // ones and shows every other colour as white.
                int color = line.color() == 0xFFE05B4A ? 0xFFFF5555
                        : line.color() == 0xFF9A9AA6 ? 0xFFAAAAAA : 0xFFFFFFFF;
                st.infoLine(g, minecraft.font, Component.literal(line.text()),
                        left + width / 2, top + 4 + i * INFO_LINE_HEIGHT, color, 1.0f);
            }
        } else {
            Shape.fill(g, left, top, width, height, 4.0f, BACKGROUND_COLOR);
            Shape.stroke(g, left, top, width, height, 4.0f, 1.0f, FRAME_COLOR);
            for (int i = 0; i < lines.size(); i++) {
                MinimapInfo.Line line = lines.get(i);
                g.centeredText(minecraft.font, line.text(), left + width / 2, top + 4 + i * INFO_LINE_HEIGHT, line.color());
            }
        }
    }

    /** Floors a coordinate to its block. */
    static int coord(double value) {
        // Floors rather than truncates, so −0.5 becomes −1.
        return (int) Math.floor(value);
    }

    /**
     * Creates the 528 × 528 texture once and registers it under TEXTURE_ID; until then markDirty
     * ignores all changes.
     */
    private static void ensureTexture(Minecraft minecraft) {
        if (texture == null) {
            texture = new DynamicTexture(() -> "VoxyMap minimap", TEXTURE_SIZE, TEXTURE_SIZE, false);
            minecraft.getTextureManager().register(TEXTURE_ID, texture);
        }
    }

    /** Tile indices ordered closest to the centre first, so new terrain fills in from the middle outward. */
    static int[] centerOutOrder(int gridChunks) {
        int half = gridChunks / 2;
        Integer[] order = new Integer[gridChunks * gridChunks];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting an object array with a comparator is stable, so tiles at equal distance keep
        // their key order, z first and then x, and the order is the same on every run.
        Arrays.sort(order, (a, b) -> Integer.compare(
                distanceSquared(a, gridChunks, half),
                distanceSquared(b, gridChunks, half)));
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }

    /**
     * Turns an ordering into ranks, position[order[i]] = i. Example: order[0] is the centre key
     * 544, so position[544] is 0.
     */
    private static int[] inverse(int[] order) {
        int[] position = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            position[order[i]] = i;
        }
        return position;
    }

    private static int distanceSquared(int key, int gridChunks, int half) {
        // Splits the key into its signed offset from the centre and returns the squared distance
        // in chunks.
        int cx = key % gridChunks - half;
        int cz = key / gridChunks - half;
        return cx * cx + cz * cz;
    }

    /** Number of tiles, in centre-out order, that lie within the given radius (at least one). */
    private static int visibleTileCount(double blitRadiusBlocks) {
        // Adds one chunk of slack, then uses twice the squared radius, a circle through the
        // corners of a square of that radius. Example: 64 blocks gives 4 + 1 = 5 chunks, so tiles
        // with cx² + cz² ≤ 50 count.
        int radiusChunks = (int) Math.ceil(blitRadiusBlocks / 16.0) + 1;
        int maxDistanceSq = radiusChunks * radiusChunks * 2;
        int half = GRID_CHUNKS / 2;
        int count = 0;
        // TILE_ORDER is sorted by distance, so the first tile past the limit ends the count.
        for (int key : TILE_ORDER) {
            if (distanceSquared(key, GRID_CHUNKS, half) > maxDistanceSq) {
                break;
            }
            count++;
        }
        return Math.max(1, count);
    }

    /**
     * Draws radar mobs by category, then other players, waypoints, schematic outlines, and last
     * the player's own view cone and arrow, so the own arrow ends up on top; every position is
     * interpolated and taken relative to the interpolated player.
     */
    private static void drawMarkers(GuiGraphicsExtractor g, Minecraft minecraft, View view, double worldRadius) {
        Player player = minecraft.player;
        boolean heads = MinimapHeads.shown(minecraft);
        boolean radar = ServerRules.radarAllowed();
        // Without radar permission the mob list is empty and the player loop below skips everyone,
        // while waypoints and schematics are still drawn.
        List<MobMarkerCache.MobSnapshot> mobs = radar ? MobMarkerCache.snapshot() : List.of();
        // Categories follow MARKER_DRAW_ORDER, each pass filtering the whole snapshot, so later
        // categories draw over earlier ones.
        for (RadarCategory category : RadarCategory.MARKER_DRAW_ORDER) {
            if (!VoxyMapSettings.radarShows(category)) {
                continue;
            }
            int radius = category == RadarCategory.ITEMS ? 0 : MOB_MARKER_RADIUS;
            for (MobMarkerCache.MobSnapshot mob : mobs) {
                if (mob.category() != category) {
                    continue;
                }
                double[] at = mob.positionAt(renderPartial);
                double dx = at[0] - renderPx;
                double dz = at[2] - renderPz;
                double ex = view.exactX(dx, dz);
                double ey = view.exactY(dx, dz);
                // The visibility test uses the floored pixel, while the translation by the
                // fractional rest keeps the drawn marker at its exact sub-pixel position.
                int px = (int) Math.floor(ex);
                int py = (int) Math.floor(ey);
                if (!view.contains(px, py)) {
                    continue;
                }
                // Fades by height difference: full within 24 blocks, down to 80 at 64 blocks.
                int alpha = verticalAlpha(at[1], renderPy);
                g.pose().pushMatrix();
                g.pose().translate((float) (ex - px), (float) (ey - py));
                int extent;
                // A drawn head's half-height plus one becomes the extent; dots use their radius.
                if (heads && mob.face() != null) {
                    extent = drawMobHead(g, mob.face(), px, py, outlineFor(category), alpha);
                } else {
                    drawDot(g, px, py, radius, scaleAlpha(category.color(), alpha));
                    extent = radius;
                }
                int hint = heightHint(at[1] - renderPy);
                if (category != RadarCategory.ITEMS && hint != 0) {
                    // The chevron sits 3 pixels past the marker's top edge for markers above and
                    // past its bottom edge for markers below; items get none.
                    drawHeightArrow(g, px, hint > 0 ? py - extent - 3 : py + extent + 3, hint, alpha);
                }
                g.pose().popMatrix();
            }
        }
        boolean showPlayers = radar && VoxyMapSettings.radarShows(RadarCategory.PLAYERS);
        for (Player other : minecraft.level.players()) {
            // Skips the local player, hidden players and players invisible to this one, and
            // everyone when radar or the player category is off.
            if (other == player || !showPlayers || VoxyMapSettings.playerHidden(other.getUUID())
                    || other.isInvisibleTo(player)) {
                continue;
            }
            double ox = Mth.lerp(renderPartial, other.xo, other.getX());
            double oy = Mth.lerp(renderPartial, other.yo, other.getY());
            double oz = Mth.lerp(renderPartial, other.zo, other.getZ());
            double dx = ox - renderPx;
            double dz = oz - renderPz;
            double ex = view.exactX(dx, dz);
            double ey = view.exactY(dx, dz);
            int px = (int) Math.floor(ex);
            int py = (int) Math.floor(ey);
            if (!view.contains(px, py)) {
                continue;
            }
            int otherAlpha = verticalAlpha(oy, renderPy);
            // rotLerp interpolates the head yaw the short way round at the ±180° seam.
            float otherYaw = Mth.rotLerp(renderPartial, other.yHeadRotO, other.getYHeadRot());
            double rawDirX = PlayerViewConeGeometry.directionX(otherYaw);
            double rawDirZ = PlayerViewConeGeometry.directionZ(otherYaw);
            // The facing vector is rotated with the map like positions but not scaled, so it stays
            // a unit direction for the cone and arrow.
            double otherDirX = rotatedX(rawDirX, rawDirZ, view.cosA(), view.sinA());
            double otherDirY = rotatedZ(rawDirX, rawDirZ, view.cosA(), view.sinA());
            g.pose().pushMatrix();
            g.pose().translate((float) (ex - px), (float) (ey - py));
            drawPlayerMarker(g, minecraft, other, px, py, otherAlpha, heads, otherDirX, otherDirY);
            int hint = heightHint(oy - renderPy);
            if (hint != 0) {
                // Height arrow to the right of the player marker: 9 pixels out with heads, 8 with
                // dots.
                drawHeightArrow(g, px + (heads ? 5 : 4) + 4, py, hint, otherAlpha);
            }
            g.pose().popMatrix();
        }
        String worldId = currentWorldId(minecraft);
        if (worldId != null && VoxyMapSettings.waypointsEnabled()) {
            // Waypoints linked from other dimensions are drawn dimmed.
            for (DimensionLinks.Foreign foreign : DimensionLinks.foreignWaypoints(minecraft)) {
                // Linked waypoints check the display preference of the original waypoint, not the
                // local copy.
                if (WaypointPrefs.shownOn(foreign.original().id(), WaypointDisplay.Surface.MINIMAP)) {
                    drawWaypoint(g, minecraft, view, player, foreign.local(), WaypointIcons.OTHER_DIMENSION_ALPHA);
                }
            }
            for (WaypointManager.Waypoint waypoint : WaypointManager.visibleForWorld(worldId,
                    WaypointDisplay.Surface.MINIMAP)) {
                drawWaypoint(g, minecraft, view, player, waypoint, 255);
            }
        }
        for (LitematicaPlusBridge.Placement placement : VoxyMapSettings.schematicsEnabled()
                ? LitematicaPlusBridge.placements() : List.<LitematicaPlusBridge.Placement>of()) {
            if (!placement.shown()) {
                continue;
            }
            // Selected schematics are outlined in opaque cyan, the others in translucent blue.
            int color = placement.selected() ? 0xFF00E5FF : 0xCC2FC7FF;
            double x0 = placement.minX();
            double z0 = placement.minZ();
            double x1 = placement.maxX();
            double z1 = placement.maxZ();
            // Placements lying wholly beyond 1.5 times the view radius on x or z are skipped.
            double reach = worldRadius * 1.5;
            if (x1 < renderPx - reach || x0 > renderPx + reach || z1 < renderPz - reach || z0 > renderPz + reach) {
                continue;
            }
            // Clamp the outline near the view so long edges stay short.
            x0 = Math.max(x0, renderPx - reach);
            x1 = Math.min(x1, renderPx + reach);
            z0 = Math.max(z0, renderPz - reach);
            z1 = Math.min(z1, renderPz + reach);
            // The four edges go through drawGridLine, so they are clipped to circles and drawn as
            // fills or rotated lines just like the chunk grid.
            drawGridLine(g, player, view, x0, z0, x1, z0, color);
            drawGridLine(g, player, view, x1, z0, x1, z1, color);
            drawGridLine(g, player, view, x1, z1, x0, z1, color);
            drawGridLine(g, player, view, x0, z1, x0, z0, color);
        }
        // The own arrow follows the interpolated head yaw, rotated with the map.
        float selfHeadYaw = Mth.rotLerp(renderPartial, player.yHeadRotO, player.getYHeadRot());
        double selfRawX = PlayerViewConeGeometry.directionX(selfHeadYaw);
        double selfRawZ = PlayerViewConeGeometry.directionZ(selfHeadYaw);
        double selfDirX = rotatedX(selfRawX, selfRawZ, view.cosA(), view.sinA());
        double selfDirY = rotatedZ(selfRawX, selfRawZ, view.cosA(), view.sinA());
        if (VoxyMapSettings.viewCones().self()) {
            drawFacingIndicator(g, view.centerX(), view.centerY(), selfDirX, selfDirY);
        }
        // Accent and outline colours come from the palette entry of the local player; the arrow is
        // drawn at size 5.2, which drawDirectionalArrow maps to its 16-pixel base.
        int selfColor = PlayerHeadPalette.playerAccent(minecraft, minecraft.player.getUUID(),
                minecraft.player.getName().getString(), true);
        int selfOutline = PlayerHeadPalette.playerOutline(minecraft, minecraft.player.getUUID(),
                minecraft.player.getName().getString(), true);
        drawDirectionalArrow(g, view.centerX(), view.centerY(), selfDirX, selfDirY, 5.2f, selfColor, selfOutline);
    }

    /**
     * Projects the waypoint like other markers: inside the view the icon is drawn at its sub-pixel
     * position, outside a pointer is pinned 9 pixels in from the edge along the same screen
     * direction.
     */
    private static void drawWaypoint(GuiGraphicsExtractor g, Minecraft minecraft, View view, Player player,
                                     WaypointManager.Waypoint waypoint, int alpha) {
        // These are rotated and scaled screen-pixel offsets from the view centre, the form the
        // off-screen pointer needs.
        double dx = rotatedX(waypoint.x() - renderPx, waypoint.z() - renderPz, view.cosA(), view.sinA()) * view.scale();
        double dz = rotatedZ(waypoint.x() - renderPx, waypoint.z() - renderPz, view.cosA(), view.sinA()) * view.scale();
        double exactX = view.centerX() + dx;
        double exactY = view.centerY() + dz;
        int px = (int) Math.floor(exactX);
        int py = (int) Math.floor(exactY);
        if (view.contains(px, py)) {
            g.pose().pushMatrix();
            g.pose().translate((float) (exactX - px), (float) (exactY - py));
            WaypointIcons.drawCentered(g, minecraft.font, px, py, WAYPOINT_ICON_SIZE, waypoint.color(),
                    waypoint.initial(), alpha);
            g.pose().popMatrix();
        } else {
            // The waypoint colour is forced opaque before alpha is applied, so the pointer's
            // opacity comes from alpha alone.
            drawOffscreenWaypoint(g, view, view.radius() - OFFSCREEN_EDGE_INSET, dx, dz,
                    scaleAlpha(0xFF000000 | waypoint.color(), alpha));
        }
    }

    /** 1 above, -1 below, 0 within {@link #HEIGHT_HINT_BLOCKS} of the player. */
    static int heightHint(double dy) {
        // Strict comparison: exactly 3 blocks above still gives 0.
        if (dy > HEIGHT_HINT_BLOCKS) {
            return 1;
        }
        return dy < -HEIGHT_HINT_BLOCKS ? -1 : 0;
    }

    private static void drawHeightArrow(GuiGraphicsExtractor g, int x, int y, int direction, int alpha) {
        // A dark copy offset one pixel right and down acts as a shadow under the white chevron.
        drawChevron(g, x + 1, y + 1, direction, scaleAlpha(0xCC0A0A12, alpha));
        drawChevron(g, x, y, direction, scaleAlpha(0xFFFFFFFF, alpha));
    }

    private static void drawChevron(GuiGraphicsExtractor g, int x, int y, int direction, int color) {
        // Up puts a one-pixel tip on the row above a three-pixel base at y; down puts the tip at y
        // under a base on the row above.
        int tipY = direction > 0 ? y - 1 : y;
        int baseY = direction > 0 ? y : y - 1;
        g.fill(x, tipY, x + 1, tipY + 1, color);
        g.fill(x - 1, baseY, x + 2, baseY + 1, color);
    }

    /**
     * Alpha from height difference: 255 within 24 blocks, 80 at 64 or more, linear in between.
     * Example: 44 blocks gives t = 0.5 and 255 − 87.5 = 167.5, rounded to 168.
     */
    public static int verticalAlpha(double markerY, double playerY) {
        double dy = Math.abs(markerY - playerY);
        if (dy <= NEAR_Y_BLOCKS) {
            return 255;
        }
        if (dy >= FAR_Y_BLOCKS) {
            return FAR_Y_ALPHA;
        }
        double t = (dy - NEAR_Y_BLOCKS) / (FAR_Y_BLOCKS - NEAR_Y_BLOCKS);
        return (int) Math.round(255.0 - t * (255 - FAR_Y_ALPHA));
    }

    /**
     * Multiplies the colour's own alpha by alpha / 255 with integer division and keeps RGB.
     * Example: 0xCC0A0A12 at alpha 128 becomes 204 × 128 / 255 = 102, so 0x660A0A12.
     */
    static int scaleAlpha(int argb, int alpha) {
        int baseAlpha = argb >>> 24 & 0xFF;
        int scaled = baseAlpha * alpha / 255;
        return scaled << 24 | argb & 0xFFFFFF;
    }

    /**
     * Standard 2-D rotation of the world offset by the map angle, given as its cosine and sine;
     * rotatedZ gives the matching screen-down component.
     */
    static double rotatedX(double dx, double dz, double cosA, double sinA) {
        return dx * cosA - dz * sinA;
    }

    static double rotatedZ(double dx, double dz, double cosA, double sinA) {
        return dx * sinA + dz * cosA;
    }

    /**
     * Covers the view radius, padded by √2 when rotated and by 2 more blocks, with lines on every
     * multiple of 16 blocks.
     */
    private static void drawChunkGrid(GuiGraphicsExtractor g, Player player, View view, double worldRadius) {
        if (!VoxyMapSettings.chunkGridEnabled()) {
            return;
        }
        double radius = worldRadius * (view.rotated() ? 1.4143 : 1.0) + 2.0;
        double minX = renderPx - radius;
        double maxX = renderPx + radius;
        double minZ = renderPz - radius;
        double maxZ = renderPz + radius;
        // Faint white, 0x2A or about 16 % alpha.
        int color = 0x2AFFFFFF;
        // Floors to the chunk boundary at or west of minX, also for negatives: minX = −20 starts
        // at −32.
        int startGx = (int) (Math.floor(minX / 16.0) * 16.0);
        for (int gx = startGx; gx <= maxX; gx += 16) {
            drawGridLine(g, player, view, gx, minZ, gx, maxZ, color);
        }
        int startGz = (int) (Math.floor(minZ / 16.0) * 16.0);
        for (int gz = startGz; gz <= maxZ; gz += 16) {
            drawGridLine(g, player, view, minX, gz, maxX, gz, color);
        }
    }

    private static void drawRoute(GuiGraphicsExtractor g, View view) {
        if (!Navigator.active()) {
            return;
        }
        List<Route.Point> line = Navigator.polyline();
        // First pass draws the dark casing, second the coloured line on top.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i + 1 < line.size(); i++) {
                Route.Point from = line.get(i);
                Route.Point to = line.get(i + 1);
                double x1 = view.exactX(from.x() - renderPx, from.z() - renderPz);
                double y1 = view.exactY(from.x() - renderPx, from.z() - renderPz);
                double x2 = view.exactX(to.x() - renderPx, to.z() - renderPz);
                double y2 = view.exactY(to.x() - renderPx, to.z() - renderPz);
                // Segments are clipped to the circle one pixel in, or to the square, and skipped
                // when wholly outside.
                double[] clipped = view.circle()
                        ? clipToCircle(x1, y1, x2, y2, view.centerX(), view.centerY(), view.radius() - 1.0)
                        : clipToSquare(x1, y1, x2, y2, view.screenX(), view.screenY(), view.size());
                if (clipped == null) {
                    continue;
                }
                if (pass == 0) {
                    drawThickLine(g, clipped, -1, 2, 0xC0000000, false);
                } else {
                    drawThickLine(g, clipped, 0, 1, RouteHud.color(from), from.unknown());
                }
            }
        }
        Navigator.Target target = Navigator.target();
        if (target != null) {
            double dx = target.x() - renderPx;
            double dz = target.z() - renderPz;
            // The target gets a yellow dot on a dark one when in view; unlike other markers its
            // position is rounded.
            int px = (int) Math.round(view.exactX(dx, dz));
            int py = (int) Math.round(view.exactY(dx, dz));
            if (view.contains(px, py)) {
                drawDot(g, px, py, 2, 0xC0000000);
                drawDot(g, px, py, 1, 0xFFFFD24D);
            }
        }
    }

    /** Draws the segment {@code c} offset across its width from {@code from} to {@code to}, optionally dashed. */
    private static void drawThickLine(GuiGraphicsExtractor g, double[] c, int from, int to, int color, boolean dashed) {
        int x1 = (int) Math.round(c[0]);
        int y1 = (int) Math.round(c[1]);
        int x2 = (int) Math.round(c[2]);
        int y2 = (int) Math.round(c[3]);
        // Width is added across the main axis: mostly horizontal segments are thickened
        // vertically, steeper ones horizontally.
        boolean flat = Math.abs(x2 - x1) >= Math.abs(y2 - y1);
        double length = Math.hypot(x2 - x1, y2 - y1);
        for (int off = from; off <= to; off++) {
            int ox = flat ? 0 : off;
            int oy = flat ? off : 0;
            if (dashed && length >= 1.0) {
                // Dashes are 6 pixels long every 10, the last one cut at the segment end; segments
                // shorter than a pixel are drawn solid.
                for (double at = 0.0; at < length; at += 10.0) {
                    double t0 = at / length;
                    double t1 = Math.min(at + 6.0, length) / length;
                    drawLine(g, (int) Math.round(x1 + (x2 - x1) * t0) + ox, (int) Math.round(y1 + (y2 - y1) * t0) + oy,
                            (int) Math.round(x1 + (x2 - x1) * t1) + ox, (int) Math.round(y1 + (y2 - y1) * t1) + oy,
                            color);
                }
            } else {
                drawLine(g, x1 + ox, y1 + oy, x2 + ox, y2 + oy, color);
            }
        }
    }

    /** Clips a segment to the square, returning its new endpoints or null when it lies outside. */
    private static double[] clipToSquare(double x1, double y1, double x2, double y2, double left, double top,
                                         double size) {
        double t0 = 0.0;
        double t1 = 1.0;
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Liang–Barsky clipping: for each edge p is the direction's component toward the outside
        // and q the start's distance inside; t0 rises at entering edges, t1 falls at leaving ones,
        // and the segment is rejected once they cross or a parallel edge is outside.
        double[] p = {-dx, dx, -dy, dy};
        // The right and bottom bounds are size − 1, so clipped points stay on the last pixel
        // inside the square.
        double[] q = {x1 - left, left + size - 1.0 - x1, y1 - top, top + size - 1.0 - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return null;
                }
            } else {
                double r = q[i] / p[i];
                if (p[i] < 0.0) {
                    if (r > t1) {
                        return null;
                    }
                    t0 = Math.max(t0, r);
                } else {
                    if (r < t0) {
                        return null;
                    }
                    t1 = Math.min(t1, r);
                }
            }
        }
        return new double[]{x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy};
    }

    /**
     * Projects both world endpoints, clips to the circle when needed and draws. Unrotated, the
     * axis-aligned segments it gets stay axis-aligned, so a one-pixel-wide rectangle from the
     * minimum to the maximum plus one is filled; rotated, a rotated fill line is used.
     */
    private static void drawGridLine(GuiGraphicsExtractor g, Player player, View view, double worldX1, double worldZ1,
                                     double worldX2, double worldZ2, int color) {
        double dx1 = worldX1 - renderPx;
        double dz1 = worldZ1 - renderPz;
        double dx2 = worldX2 - renderPx;
        double dz2 = worldZ2 - renderPz;
        double x1 = view.centerX() + rotatedX(dx1, dz1, view.cosA(), view.sinA()) * view.scale();
        double y1 = view.centerY() + rotatedZ(dx1, dz1, view.cosA(), view.sinA()) * view.scale();
        double x2 = view.centerX() + rotatedX(dx2, dz2, view.cosA(), view.sinA()) * view.scale();
        double y2 = view.centerY() + rotatedZ(dx2, dz2, view.cosA(), view.sinA()) * view.scale();
        if (view.circle()) {
            double[] clipped = clipToCircle(x1, y1, x2, y2, view.centerX(), view.centerY(), view.radius() - 1.0);
            if (clipped == null) {
                return;
            }
            x1 = clipped[0];
            y1 = clipped[1];
            x2 = clipped[2];
            y2 = clipped[3];
        }
        int ix1 = (int) Math.round(x1);
        int iy1 = (int) Math.round(y1);
        int ix2 = (int) Math.round(x2);
        int iy2 = (int) Math.round(y2);
        if (!view.rotated()) {
            g.fill(Math.min(ix1, ix2), Math.min(iy1, iy2), Math.max(ix1, ix2) + 1, Math.max(iy1, iy2) + 1, color);
        } else {
            drawLine(g, ix1, iy1, ix2, iy2, color);
        }
    }

    /** Clips a segment to the circle, returning its new endpoints or null when it lies outside. */
    static double[] clipToCircle(double x1, double y1, double x2, double y2, double centerX, double centerY,
                                 double radius) {
        // Solves |P1 + t·d − C|² = r² for t, with a = |d|², b = 2 f·d and c = |f|² − r², and keeps
        // the part of [0, 1] between the two roots.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double fx = x1 - centerX;
        double fy = y1 - centerY;
        double a = dx * dx + dy * dy;
        double c = fx * fx + fy * fy - radius * radius;
        // A zero-length segment is kept only if its point lies within the circle.
        if (a < 1e-12) {
            return c <= 0.0 ? new double[]{x1, y1, x2, y2} : null;
        }
        double b = 2.0 * (fx * dx + fy * dy);
        double discriminant = b * b - 4.0 * a * c;
        if (discriminant < 0.0) {
            return null;
        }
        double root = Math.sqrt(discriminant);
        double t0 = Math.max(0.0, (-b - root) / (2.0 * a));
        double t1 = Math.min(1.0, (-b + root) / (2.0 * a));
        // Example: centre (0, 0), r = 5 and segment (−10, 0)–(10, 0) give a = 400, b = −400, c =
        // 75, roots 0.25 and 0.75, so (−5, 0)–(5, 0).
        return t0 > t1 ? null : new double[]{x1 + dx * t0, y1 + dy * t0, x1 + dx * t1, y1 + dy * t1};
    }

    private static void drawCardinalLetters(GuiGraphicsExtractor g, Minecraft minecraft, View view) {
        // Letters sit 8 pixels inside the edge at pixel offsets rotated with the map, so N stays
        // on the world's −z side and is at the top when unrotated.
        double radius = view.radius() - 8.0;
        drawCardinalLetter(g, minecraft, view, 0.0, -radius, "N", 0xFF4FA3FF);
        drawCardinalLetter(g, minecraft, view, radius, 0.0, "E", 0xFFE8E8EC);
        drawCardinalLetter(g, minecraft, view, 0.0, radius, "S", 0xFFE8E8EC);
        drawCardinalLetter(g, minecraft, view, -radius, 0.0, "W", 0xFFE8E8EC);
    }

    private static void drawCardinalLetter(GuiGraphicsExtractor g, Minecraft minecraft, View view, double baseX,
                                           double baseZ, String letter, int color) {
        int x = view.centerX() + (int) Math.round(rotatedX(baseX, baseZ, view.cosA(), view.sinA()));
        int y = view.centerY() + (int) Math.round(rotatedZ(baseX, baseZ, view.cosA(), view.sinA()));
        int textWidth = minecraft.font.width(letter);
        UiStyle st = UiStyles.current();
        if (st.vanilla()) {
            // The vanilla style shows every letter in white; otherwise north is blue and the rest
            // light grey.
            st.text(g, minecraft.font, letter, x - textWidth / 2, y - 4, 0xFFFFFFFF, 1.0f);
        } else {
            g.text(minecraft.font, letter, x - textWidth / 2, y - 4, color);
        }
    }

    /**
     * Hostile and neutral heads are outlined in their category colour, all others in the dark
     * passive outline.
     */
    public static int outlineFor(RadarCategory category) {
        return switch (category) {
            case HOSTILE, NEUTRAL -> category.color();
            default -> PASSIVE_OUTLINE;
        };
    }

    /** Scales {@code width}x{@code height} down to fit within {@code max}, never below one pixel. */
    static int[] iconSize(int width, int height, int max) {
        // Only shrinks, never enlarges, and keeps the aspect ratio. Example: a 16 × 8 face with
        // max 12 scales by 0.75 to 12 × 6.
        double scale = Math.min(1.0, (double) max / Math.max(width, height));
        return new int[]{Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))};
    }

    /** Draws an outlined mob head centred on the point and returns its half-height plus one. */
    public static int drawMobHead(GuiGraphicsExtractor g, MobHeadIcons.Face face, int px, int py, int outlineColor,
                                  int alpha) {
        int[] size = iconSize(face.width(), face.height(), MOB_ICON_MAX);
        int x = px - size[0] / 2;
        int y = py - size[1] / 2;
        // The icon texture holds the face and, to its right, the silhouette used for the outline.
        int textureWidth = face.width() * 2;
        int outline = scaleAlpha(outlineColor, alpha);
        // The silhouette is sampled from u = face.width(), the right half of the texture, and
        // tinted with the outline colour; the face from u = 0 is drawn last, tinted only by alpha.
        for (int[] offset : OUTLINE_OFFSETS) {
            g.blit(RenderPipelines.GUI_TEXTURED, face.icon(), x + offset[0], y + offset[1], face.width(), 0.0f, size[0],
                    size[1], face.width(), face.height(), textureWidth, face.height(), outline);
        }
        g.blit(RenderPipelines.GUI_TEXTURED, face.icon(), x, y, 0.0f, 0.0f, size[0], size[1], face.width(),
                face.height(), textureWidth, face.height(), scaleAlpha(0xFFFFFFFF, alpha));
        // Example: a 6-pixel-high icon returns 4, which drawMarkers uses to place the height
        // arrow.
        return size[1] / 2 + 1;
    }

    public static void drawPlayerMarker(GuiGraphicsExtractor g, Minecraft minecraft, Player other, int px, int py,
                                        int alpha, boolean heads) {
        // Uses the current head yaw, with neither interpolation nor map rotation.
        float yaw = other.getYHeadRot();
        drawPlayerMarker(g, minecraft, other, px, py, alpha, heads, PlayerViewConeGeometry.directionX(yaw),
                PlayerViewConeGeometry.directionZ(yaw));
    }

    public static void drawPlayerMarker(GuiGraphicsExtractor g, Minecraft minecraft, Player other, int px, int py,
                                        int alpha, boolean heads, double dirX, double dirY) {
        if (VoxyMapSettings.viewCones().others()) {
            drawFacingIndicator(g, px, py, dirX, dirY);
        }
        boolean tabDown = MinimapHeads.isTabDown(minecraft);
        Identifier skin = PlayerHeadIcon.resolveSkinTexture(minecraft, other.getUUID());
        int rawAccent = PlayerHeadPalette.playerHeadOutline(minecraft, other.getUUID(), other.getName().getString(),
                false);
        int outColor = scaleAlpha(rawAccent, alpha);
        // With a skin, a 10 × 10 accent square behind the 8 × 8 face leaves a one-pixel ring;
        // without one, a 9 × 9 dot in the accent colour.
        if (skin != null) {
            g.fill(px - 5, py - 5, px + 5, py + 5, outColor);
            PlayerHeadIcon.draw(g, skin, px - PLAYER_HEAD_SIZE / 2, py - PLAYER_HEAD_SIZE / 2, PLAYER_HEAD_SIZE,
                    scaleAlpha(0xFFFFFFFF, alpha));
        } else {
            drawDot(g, px, py, 4, outColor);
        }
        if (VoxyMapSettings.playerNamesMode().shown(tabDown, false)) {
            String name = other.getName().getString();
            int nameWidth = minecraft.font.width(name);
            int nameX = px - nameWidth / 2;
            // The name sits 16 pixels above the marker centre, clear of the head.
            int nameY = py - 6 - 10;
            UiStyle st = UiStyles.current();
            if (st.vanilla()) {
                st.nameplate(g, minecraft.font, name, nameX, nameY, 0xFFFFFFFF, alpha / 255.0f);
            } else {
                g.fill(nameX - 2, nameY - 1, nameX + nameWidth + 2, nameY + 8, scaleAlpha(0x99030914, alpha));
                g.text(minecraft.font, name, nameX, nameY, scaleAlpha(0xFFFFFFFF, alpha));
            }
        }
    }

    /** Builds the arrow body and shadow textures with 4x4 supersampling. */
    private static void ensureSmoothArrowTextures() {
        if (smoothArrowBodyTex != null && smoothArrowShadowTex != null) {
            return;
        }
        // 64 × 64 texels centred at (32, 32); the tip is at +17.5 on y and the notched base at
        // −12.5, so the texture's +y axis is the pointing direction.
        int size = 64;
        NativeImage body = new NativeImage(size, size, true);
        NativeImage shadow = new NativeImage(size, size, true);
        float cx = 32.0f;
        float cy = 32.0f;
        float tipX = 0.0f;
        float tipY = 17.5f;
        float leftX = -13.0f;
        float leftY = -12.5f;
        float rightX = 13.0f;
        float rightY = -12.5f;
        float notchX = 0.0f;
        float notchY = -5.5f;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float bodySum = 0.0f;
                float shadowSum = 0.0f;
                // Sixteen subsamples per texel. Body coverage fades over one unit outside the
                // outline, while the shadow grows the outline by 2.6 units with a 1.3-unit fade,
                // so it shows as a border around the body.
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        float x = px + (sx + 0.5f) * 0.25f - cx;
                        float y = py + (sy + 0.5f) * 0.25f - cy;
                        float d = arrowSignedDistance(x, y, tipX, tipY, leftX, leftY, rightX, rightY, notchX, notchY);
                        if (d <= 0.0f) {
                            bodySum += 1.0f;
                        } else if (d < 1.0f) {
                            bodySum += 1.0f - d;
                        }
                        float ds = d - 2.6f;
                        if (ds <= 0.0f) {
                            shadowSum += 1.0f;
                        } else if (ds < 1.3f) {
                            shadowSum += 1.0f - ds / 1.3f;
                        }
                    }
                }
                // Averaged coverage becomes alpha over white, leaving the colour to the blit tint.
                int bodyAlpha = Math.round(bodySum / 16.0f * 255.0f);
                int shadowAlpha = Math.round(shadowSum / 16.0f * 255.0f);
                body.setPixelABGR(px, py, bodyAlpha << 24 | 0xFFFFFF);
                shadow.setPixelABGR(px, py, shadowAlpha << 24 | 0xFFFFFF);
            }
        }
        // Both textures are uploaded once and registered so they can be blitted by id.
        smoothArrowBodyTex = new DynamicTexture(() -> "VoxyMap player arrow body", body);
        smoothArrowShadowTex = new DynamicTexture(() -> "VoxyMap player arrow shadow", shadow);
        smoothArrowBodyTex.upload();
        smoothArrowShadowTex.upload();
        smoothArrowBodyId = Identifier.fromNamespaceAndPath("voxymapaddon", "player_arrow_body");
        smoothArrowShadowId = Identifier.fromNamespaceAndPath("voxymapaddon", "player_arrow_shadow");
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        textures.register(smoothArrowBodyId, smoothArrowBodyTex);
        textures.register(smoothArrowShadowId, smoothArrowShadowTex);
    }

    /** Distance from the point to the arrow outline, negative inside the arrow. */
    private static float arrowSignedDistance(float px, float py, float tx, float ty, float lx, float ly, float rx,
                                             float ry, float nx, float ny) {
        // The concave arrow is split into two triangles sharing the tip–notch edge, and the
        // distance is to the nearest of its four outline edges.
        boolean inLeft = pointInTriangle(px, py, tx, ty, lx, ly, nx, ny);
        boolean inRight = pointInTriangle(px, py, tx, ty, nx, ny, rx, ry);
        boolean inside = inLeft || inRight;
        float d1 = distToSegment(px, py, tx, ty, lx, ly);
        float d2 = distToSegment(px, py, lx, ly, nx, ny);
        float d3 = distToSegment(px, py, nx, ny, rx, ry);
        float d4 = distToSegment(px, py, rx, ry, tx, ty);
        float minDist = Math.min(Math.min(d1, d2), Math.min(d3, d4));
        return inside ? -minDist : minDist;
    }

    private static boolean pointInTriangle(float px, float py, float ax, float ay, float bx, float by, float cx,
                                           float cy) {
        // Edge-sign test: the point is inside or on an edge when the three cross products are not
        // of mixed sign, whatever the winding.
        float d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
        float d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
        float d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
        boolean hasNeg = d1 < 0.0f || d2 < 0.0f || d3 < 0.0f;
        boolean hasPos = d1 > 0.0f || d2 > 0.0f || d3 > 0.0f;
        return !hasNeg || !hasPos;
    }

    private static float distToSegment(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax;
        float vy = by - ay;
        float wx = px - ax;
        float wy = py - ay;
        // Projects the point onto the segment and clamps: c1 ≤ 0 means before A, c2 ≤ c1 means
        // past B, otherwise the foot is at t = c1 / c2.
        float c1 = wx * vx + wy * vy;
        if (c1 <= 0.0f) {
            return (float) Math.hypot(px - ax, py - ay);
        }
        float c2 = vx * vx + vy * vy;
        if (c2 <= c1) {
            return (float) Math.hypot(px - bx, py - by);
        }
        float t = c1 / c2;
        float projX = ax + t * vx;
        float projY = ay + t * vy;
        return (float) Math.hypot(px - projX, py - projY);
    }

    public static void drawDirectionalArrow(GuiGraphicsExtractor g, float cx, float cy, double dirX, double dirY,
                                            float size, int color, int outlineColor) {
        // A zero direction falls back to pointing up the screen.
        double len = Math.hypot(dirX, dirY);
        if (len < 0.0001) {
            dirX = 0.0;
            dirY = -1.0;
        } else {
            dirX /= len;
            dirY /= len;
        }
        ensureSmoothArrowTextures();
        // Subtracting 90° turns the texture's +y tip onto (dirX, dirY).
        float angle = (float) (Math.atan2(dirY, dirX) - Math.PI / 2);
        // At size 5.2 the 64-texel texture is scaled by 0.25 to 16 pixels; other sizes scale in
        // proportion.
        float scale = size / 5.2f * 0.25f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(angle);
        g.pose().scale(scale, scale);
        // The shadow takes the outline colour with its alpha scaled to 225 / 255.
        int shadow = scaleAlpha(outlineColor, 225);
        g.blit(RenderPipelines.GUI_TEXTURED, smoothArrowShadowId, -32, -32, 0.0f, 0.0f, 64, 64, 64, 64, shadow);
        g.blit(RenderPipelines.GUI_TEXTURED, smoothArrowBodyId, -32, -32, 0.0f, 0.0f, 64, 64, 64, 64, color);
        g.pose().popMatrix();
    }

    /** Draws a waypoint that lies outside the view as a short pointer on the edge. */
    private static void drawOffscreenWaypoint(GuiGraphicsExtractor g, View view, double edge, double dx, double dz,
                                              int color) {
        // A waypoint at the view centre has no direction, so nothing is drawn.
        double distance = Math.hypot(dx, dz);
        if (distance < 0.001) {
            return;
        }
        double dirX = dx / distance;
        double dirZ = dz / distance;
        int ex;
        int ey;
        // Circles put the pointer at edge along the direction; squares use the point where the ray
        // leaves a square of half-side edge.
        if (view.circle()) {
            ex = view.centerX() + (int) Math.round(dirX * edge);
            ey = view.centerY() + (int) Math.round(dirZ * edge);
        } else {
            SquareEdgePoint point = squareEdgeIntersection(dx, dz, edge);
            ex = view.centerX() + point.x();
            ey = view.centerY() + point.y();
        }
        // A 6-pixel tail runs from the edge point further toward the waypoint, then a dark 7 × 7
        // dot goes under a 5 × 5 one in the waypoint colour.
        int tailX = ex + (int) Math.round(dirX * 6.0);
        int tailY = ey + (int) Math.round(dirZ * 6.0);
        drawLine(g, ex, ey, tailX, tailY, color);
        drawDot(g, ex, ey, 3, 0xEE0A0A12);
        drawDot(g, ex, ey, 2, color);
    }

    /** Where the ray along {@code (dx, dz)} leaves a square of half-side {@code edgeHalf}. */
    static SquareEdgePoint squareEdgeIntersection(double dx, double dz, double edgeHalf) {
        // Scales the unit direction until its larger component reaches the half-side. Example: (3,
        // 4) with half-side 10 gives (0.6, 0.8), t = min(16.7, 12.5) = 12.5, so (8, 10) after
        // rounding 7.5 up.
        double distance = Math.hypot(dx, dz);
        double dirX = dx / distance;
        double dirZ = dz / distance;
        double t = Math.min(dirX == 0.0 ? Double.MAX_VALUE : edgeHalf / Math.abs(dirX),
                dirZ == 0.0 ? Double.MAX_VALUE : edgeHalf / Math.abs(dirZ));
        return new SquareEdgePoint((int) Math.round(dirX * t), (int) Math.round(dirZ * t), dirX, dirZ);
    }

    public static void drawFacingIndicator(GuiGraphicsExtractor g, int centerX, int centerY, float yawDegrees) {
        drawFacingIndicator(g, centerX, centerY, PlayerViewConeGeometry.directionX(yawDegrees),
                PlayerViewConeGeometry.directionZ(yawDegrees));
    }

    /** Draws a 48-degree view cone along the given direction. */
    private static void drawFacingIndicator(GuiGraphicsExtractor g, int centerX, int centerY, double dirX, double dirZ) {
        double halfAngle = Math.toRadians(24.0);
        double cos = Math.cos(halfAngle);
        double sin = Math.sin(halfAngle);
        // The direction rotated by +24° and −24°; the two 11-pixel edges plus the fainter closing
        // line form the cone.
        double leftX = dirX * cos - dirZ * sin;
        double leftZ = dirX * sin + dirZ * cos;
        double rightX = dirX * cos + dirZ * sin;
        double rightZ = -dirX * sin + dirZ * cos;
        double length = 11.0;
        int lx = centerX + (int) Math.round(leftX * length);
        int lz = centerY + (int) Math.round(leftZ * length);
        int rx = centerX + (int) Math.round(rightX * length);
        int rz = centerY + (int) Math.round(rightZ * length);
        drawLine(g, centerX, centerY, lx, lz, 0xCC55E7FF);
        drawLine(g, centerX, centerY, rx, rz, 0xCC55E7FF);
        drawLine(g, lx, lz, rx, rz, 0x8855E7FF);
    }

    /** A one-pixel line drawn as a rotated fill. */
    static void drawLine(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        // Anything shorter than a pixel becomes a single dot.
        if (length < 1.0) {
            g.fill(x1, y1, x1 + 1, y1 + 1, color);
        } else {
            float angle = (float) Math.atan2(dy, dx);
            g.pose().pushMatrix();
            g.pose().translate(x1, y1);
            g.pose().rotate(angle);
            // A one-pixel-high fill rotated about the start point; ceil(length) + 1 also covers
            // the end pixel.
            g.fill(0, 0, (int) Math.ceil(length) + 1, 1, color);
            g.pose().popMatrix();
        }
    }

    public static void drawDot(GuiGraphicsExtractor g, int centerX, int centerY, int radius, int color) {
        // Filled square of side 2 × radius + 1: radius 0 is one pixel, radius 2 a 5 × 5 block.
        g.fill(centerX - radius, centerY - radius, centerX + radius + 1, centerY + radius + 1, color);
    }

    public static String currentWorldId(Minecraft minecraft) {
        // Null without a level or without a world id; drawMarkers then skips all waypoints.
        if (minecraft.level == null) {
            return null;
        }
        WorldId identifier = WorldId.of(minecraft.level);
        return identifier == null ? null : identifier.getWorldId();
    }

    /**
     * FULL_WINDOW requests whatever is stale and repaints every tile; MISSING requests only tiles
     * flagged in missingMask; SWEEP re-requests the player's tile and the next two visible tiles
     * even when fresh.
     */
    private enum Refresh {
        FULL_WINDOW,
        MISSING,
        SWEEP
    }

    /**
     * Pixel offset of the edge point from the view centre, plus the unit direction it came from.
     */
    record SquareEdgePoint(int x, int y, double dirX, double dirZ) {}

    /**
     * Per-frame projection: screen rectangle, centre, scale and rotation. exactX/exactY and the
     * rounding screenX/screenY overloads map an offset from the interpolated player to the screen,
     * while the argument-less screenX() and screenY() are the corner accessors.
     */
    record View(int screenX, int screenY, int size, int centerX, int centerY,
                double scale, double cosA, double sinA, boolean circle) {
        /**
         * Half the side; for odd sizes this lies half a pixel off the integer centre.
         */
        double radius() {
            return size / 2.0;
        }

        /** Whether screen pixel {@code (px, py)}'s centre lies inside the visible area. */
        boolean contains(int px, int py) {
            // Circles test against radius − 1, the same one-pixel inset used when clipping lines.
            if (circle) {
                double dx = px + 0.5 - centerX;
                double dy = py + 0.5 - centerY;
                double hole = radius() - 1;
                return dx * dx + dy * dy <= hole * hole;
            }
            return px >= screenX && px < screenX + size && py >= screenY && py < screenY + size;
        }

        /** Exact screen x for a world offset from the player. */
        double exactX(double worldDx, double worldDz) {
            return centerX + rotatedX(worldDx, worldDz, cosA, sinA) * scale;
        }

        double exactY(double worldDx, double worldDz) {
            return centerY + rotatedZ(worldDx, worldDz, cosA, sinA) * scale;
        }

        int screenX(double worldDx, double worldDz) {
            return centerX + (int) Math.round(rotatedX(worldDx, worldDz, cosA, sinA) * scale);
        }

        int screenY(double worldDx, double worldDz) {
            return centerY + (int) Math.round(rotatedZ(worldDx, worldDz, cosA, sinA) * scale);
        }

        boolean rotated() {
            // Exact comparison works because an unrotated view is built from cos 0 = 1 and sin 0 =
            // 0.
            return cosA != 1.0 || sinA != 0.0;
        }
    }
}
