/*
 * Keeps a cache of 128x128 map tiles keyed by level, tile position and variant, asks Map2dEngine
 * for missing ones, and turns the pixel arrays it returns into GPU textures. Each frame, draw (2D
 * screen map) or drawCap3D (flat map plane in the world) pumps the engine, drains finished
 * results, resets the upload budget, then walks the visible tiles through touch. touch creates,
 * requests and uploads tiles. After drawing, both call evict, which trims the least recently used
 * tiles. Only the wanted key set is concurrent.
 */
package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

/**
 * GPU side of the 2D map: a pyramid of 128x128 tiles. A view paints the two coarser levels and
 * the next finer one first, so the view's own level covers them as its tiles arrive. Pixels
 * upload during drawing, a bounded number per frame.
 */
public final class Map2dTiles {
    /**
     * Tile side in pixels; a level-lvl tile covers W << lvl blocks, e.g. level 3 spans 1024
     * blocks.
     */
    private static final int W = 128;
    /**
     * Coarsest level: one tile there spans 128 << 7 = 16384 blocks.
     */
    private static final int MAX_LEVEL = 7;
    private static final int MAX_TILES = 4000;
    /**
     * Budget that draw and drawCap3D reset; each upload spends one, and tiles left over keep their
     * pixels for a later frame.
     */
    private static final int UPLOADS_PER_FRAME = 64;
    /**
     * After the engine answers with no pixels, the tile is not asked for again until this much
     * later.
     */
    private static final long RETRY_NANOS = 1_500_000_000L;
    /**
     * A stale tile is asked for again only if its last request is older than this.
     */
    private static final long STALE_NANOS = 1_200_000_000L;
    /**
     * A request still unanswered after this long is treated as lost and sent again.
     */
    private static final long LOST_NANOS = 15_000_000_000L;

    record Key(int lvl, int tx, int tz, int variant) {
    }

    /**
     * Pixels arrive through drain and move into the texture in upload; requested is true from a
     * request until its reply; id is set only once the texture is registered for the 3D cap, which
     * changes how release frees it.
     */
    private static final class Tile {
        DynamicTexture texture;
        Identifier id;
        int[] pixels;
        boolean requested;
        boolean stale;
        long requestedAt;
        long retryAt;
        long usedAt;
    }

    private final Map2dEngine engine;
    private final Map<Key, Tile> tiles = new HashMap<>();
    /**
     * Mirrors the keys of tiles: keys are added when a tile is created and removed on eviction or
     * close.
     */
    private final Set<Key> wanted = ConcurrentHashMap.newKeySet();
    private int uploadsLeft;
    /**
     * Reused conversion buffer, so upload does not allocate per tile.
     */
    private final int[] uploadBuffer = new int[W * W];


    /**
     * True only for keys that still have a cached tile.
     */
    boolean wants(int lvl, int tx, int tz, int variant) {
        return wanted.contains(new Key(lvl, tx, tz, variant));
    }
    /**
     * Counts from the view's own level in the last draw call; drawCap3D leaves them alone.
     */
    private int drawnLast;
    private int totalLast;

    public int drawnTiles() {
        return drawnLast;
    }

    public boolean complete() {
        // False before the first draw, since totalLast starts at zero.
        return totalLast > 0 && drawnLast == totalLast;
    }

    /**
     * Variant painted under the current one until its own level is fully drawn; Integer.MIN_VALUE
     * means none yet, which draws nothing because no tile has that variant.
     */
    private int fallbackVariant = Integer.MIN_VALUE;
    private int lastVariant = Integer.MIN_VALUE;

    Map2dTiles(Map2dEngine engine) {
        this.engine = engine;
    }

    /**
     * Floor of log2 of the zoom, clamped to 0..MAX_LEVEL; the epsilon keeps exact powers of two
     * from rounding down, and the 0.25 floor keeps log away from zero. E.g. bpp 3 gives 1, bpp 4
     * gives 2, bpp 0.5 gives 0, bpp 1000 gives 7.
     */
    static int levelFor(double blocksPerPixel) {
        int lvl = (int) Math.floor(Math.log(Math.max(0.25, blocksPerPixel)) / Math.log(2.0) + 1.0e-6);
        return Math.max(0, Math.min(MAX_LEVEL, lvl));
    }

    /**
     * Applies every queued engine result; results for keys no longer cached, such as evicted ones,
     * are dropped.
     */
    void drain() {
        long now = System.nanoTime();
        Map2dEngine.Ready r;
        while ((r = engine.poll()) != null) {
            Tile tile = tiles.get(new Key(r.lvl(), r.tx(), r.tz(), r.variant()));
            if (tile == null) {
                continue;
            }
            // An invalidation keeps the current texture on screen and only marks it for a later
            // refresh in touch.
            if (r.invalidate()) {
                tile.stale = true;
                continue;
            }
            tile.requested = false;
            // Null pixels mean the bake failed; the retry time gates the next missing request.
            if (r.pixels() == null) {
                tile.retryAt = now + RETRY_NANOS;
                continue;
            }
            // Replaces any pixels not yet uploaded; upload picks them up within the budget.
            tile.pixels = r.pixels();
            tile.stale = false;
        }
    }

    public void draw(GuiGraphicsExtractor g, int width, int height, double centerX, double centerZ, double bpp, int variant) {
        engine.pump();
        engine.setWantedVariant(variant);
        // The variant is set and results drained before the budget reset, so this frame's tiles
        // see the newest pixels.
        drain();
        uploadsLeft = UPLOADS_PER_FRAME;
        // On a variant switch the old variant becomes the fallback painted underneath.
        if (variant != lastVariant) {
            fallbackVariant = lastVariant;
            lastVariant = variant;
        }
        int lvl = levelFor(bpp);
        double guiScale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        // Screen position of world x = 0 in GUI units, snapped to whole physical pixels. E.g.
        // width 200, centerX 100, bpp 2 gives 100 - 50 = 50, and at GUI scale 2 rounds to 100/2 =
        // 50.
        double ox = Math.round((width / 2.0 - centerX / bpp) * guiScale) / guiScale;
        double oz = Math.round((height / 2.0 - centerZ / bpp) * guiScale) / guiScale;
        var view = new View(width, height, ox, oz, bpp);
        // Painted first and without requests, so only cached fallback tiles show.
        if (fallbackVariant != variant) {
            drawLevel(g, view, lvl, fallbackVariant, false);
        }
        // Two levels coarser sits at the bottom; only the surface variant requests it. At level 7
        // it equals lvl and is skipped.
        int under = Math.min(MAX_LEVEL, lvl + 2);
        if (under != lvl) {
            drawLevel(g, view, under, variant, variant == Map2dEngine.SURFACE);
        }
        // Skipped when under is only one level up, e.g. lvl 6, so that level is not drawn twice.
        if (lvl + 1 < under) {
            drawLevel(g, view, lvl + 1, variant, false);
        }
        // One finer level, never requested, shows any finer tiles already cached; the view's own
        // level drawn next covers it.
        if (lvl > 0) {
            drawLevel(g, view, lvl - 1, variant, false);
        }
        // The view's own level is drawn last and is the only one here that requests tiles.
        int[] counts = drawLevel(g, view, lvl, variant, true);
        drawnLast = counts[0];
        totalLast = counts[1];
        // Once every tile of the new variant is on screen, the old fallback is no longer painted.
        if (counts[0] == counts[1] && counts[1] > 0) {
            fallbackVariant = variant;
        }
        evict();
    }

    /**
     * ox and oz are where world origin lands on screen in GUI units; bpp is blocks per GUI pixel.
     */
    private record View(int width, int height, double ox, double oz, double bpp) {
    }

    /**
     * Inverts screenX = ox + worldX / bpp to find the visible world rectangle, then lists the
     * tiles it overlaps and returns {drawn, total}.
     */
    private int[] drawLevel(GuiGraphicsExtractor g, View view, int lvl, int variant, boolean request) {
        int span = W << lvl;
        double bpp = view.bpp();
        double minX = -view.ox() * bpp;
        double maxX = (view.width() - view.ox()) * bpp;
        double minZ = -view.oz() * bpp;
        double maxZ = (view.height() - view.oz()) * bpp;
        double cx = (minX + maxX) / 2.0;
        double cz = (minZ + maxZ) / 2.0;
        int tx0 = (int) Math.floor(minX / span);
        int tx1 = (int) Math.floor(maxX / span);
        int tz0 = (int) Math.floor(minZ / span);
        int tz1 = (int) Math.floor(maxZ / span);
        List<Key> keys = new ArrayList<>();
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                keys.add(new Key(lvl, tx, tz, variant));
            }
        }
        // Nearest to the view center first, so requests and the upload budget favour the middle of
        // the screen.
        keys.sort((a, b) -> Double.compare(dist(a, span, cx, cz), dist(b, span, cx, cz)));
        float side = (float) (span / bpp);
        GpuSampler sampler = RenderSystem.getSamplerCache()
                .getClampToEdge(side / W >= 0.999f ? FilterMode.NEAREST : FilterMode.LINEAR);
        int drawn = 0;
        long now = System.nanoTime();
        for (Key k : keys) {
            // Priority adds level and distance in tiles: e.g. level 2 with its center 1.5 spans
            // away gives 5000 + 1.5.
            Tile tile = touch(k, request, now, (MAX_LEVEL - lvl) * 1000.0 + Math.sqrt(dist(k, span, cx, cz)) / span);
            if (tile == null || tile.texture == null) {
                continue;
            }
            float x0 = (float) (view.ox() + k.tx() * (double) span / bpp);
            float z0 = (float) (view.oz() + k.tz() * (double) span / bpp);
            float x1 = (float) (view.ox() + (k.tx() + 1) * (double) span / bpp);
            float z1 = (float) (view.oz() + (k.tz() + 1) * (double) span / bpp);
            // Half a pixel of overlap closes seams that float rounding leaves between neighbouring
            // tiles.
            float w = x1 - x0 + 0.5f;
            float h = z1 - z0 + 0.5f;
            g.pose().pushMatrix();
            g.pose().translate(x0, z0);
            // Scales the W x W blit to the tile's on-screen size.
            g.pose().scale(w / W, h / W);
            g.blit(tile.texture.getTextureView(), sampler, 0, 0, W, W, 0.0f, 1.0f, 0.0f, 1.0f);
            g.pose().popMatrix();
            drawn++;
        }
        return new int[]{drawn, keys.size()};
    }

    /**
     * Returns null only when the tile is not cached and request is false; a non-null tile may
     * still have no texture.
     */
    private Tile touch(Key key, boolean request, long now, double priority) {
        Tile tile = tiles.get(key);
        if (tile == null) {
            if (!request) {
                return null;
            }
            tile = new Tile();
            tiles.put(key, tile);
            wanted.add(key);
        }
        tile.usedAt = now;
        if (request) {
            // lost: a request has been pending past LOST_NANOS. missing: nothing shown, pending or
            // in flight, and the retry time has passed (zero on a new tile). refresh: stale, idle,
            // and last asked over STALE_NANOS ago.
            boolean lost = tile.requested && now - tile.requestedAt > LOST_NANOS;
            boolean missing = tile.texture == null && tile.pixels == null
                    && !tile.requested && now >= tile.retryAt;
            boolean refresh = tile.stale && !tile.requested && now - tile.requestedAt > STALE_NANOS;
            if (missing || refresh || lost) {
                tile.requested = true;
                tile.requestedAt = now;
                engine.request(key.lvl(), key.tx(), key.tz(), key.variant(), priority);
            }
        }
        // Uploads happen here, in draw order, so nearer tiles spend the budget first.
        if (tile.pixels != null && uploadsLeft > 0) {
            upload(tile);
        }
        return tile;
    }

    /**
     * Submits the top map as polygon-offset textured quads at a cutaway slice's layer; at close
     * zoom the tiles nearest the center use block-textured quads instead.
     */
    public void drawCap3D(LevelRenderContext context, int slice, double centerX, double centerZ, double bpp, double[] bounds) {
        // Same per-frame preamble as draw, with the variant derived from the slice.
        int variant = Map2dEngine.capVariant(slice);
        engine.pump();
        engine.setWantedVariant(variant);
        drain();
        uploadsLeft = UPLOADS_PER_FRAME;
        var mc = Minecraft.getInstance();
        var cam = mc.gameRenderer.mainCamera().position();
        long now = System.nanoTime();
        // Half-width of the fine window in blocks: at least 256, else 0.6 of the larger scaled
        // window side times bpp.
        double reach = Math.max(256.0, bpp * Math.max(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()) * 0.6);
        int fine = levelFor(bpp);
        int coarse;
        int cx0;
        int cx1;
        int cz0;
        int cz1;
        // Coarsens the fine level until the coarse window holds at most 324 (18x18) fine tiles.
        // E.g. fine 0, coarse 3, reach 256 around x = z = 0 gives 2x2 coarse tiles of 8x8 fine
        // each, 256 tiles, so the loop stops. It also stops at MAX_LEVEL.
        while (true) {
            coarse = Math.min(MAX_LEVEL, fine + 3);
            int spanC = W << coarse;
            cx0 = (int) Math.floor((centerX - reach) / spanC);
            cx1 = (int) Math.floor((centerX + reach) / spanC);
            cz0 = (int) Math.floor((centerZ - reach) / spanC);
            cz1 = (int) Math.floor((centerZ + reach) / spanC);
            int per = 1 << (coarse - fine);
            if ((long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1) * per * per <= 324 || fine >= MAX_LEVEL) {
                break;
            }
            fine++;
        }
        int spanC = W << coarse;
        int spanF = W << fine;
        int per = 1 << (coarse - fine);
        // The plane sits one block above the slice, relative to the camera like all submitted
        // geometry.
        float y = (float) (slice + 1 - cam.y);
        // Circle around the focused player's line of sight where the cap is left out.
        var hole = focusHole(slice + 1.0);
        int submitted = 0;
        /* Fine level: the tiles under the coarse window, nearest first; at close zoom the
         * nearest few are drawn as block geometry. */
        List<Key> inner = new ArrayList<>();
        // Fine tiles that exactly fill the coarse window, per per side for each coarse tile.
        for (int tz = cz0 * per; tz < (cz1 + 1) * per; tz++) {
            for (int tx = cx0 * per; tx < (cx1 + 1) * per; tx++) {
                inner.add(new Key(fine, tx, tz, variant));
            }
        }
        inner.sort((ka, kb) -> Double.compare(dist(ka, spanF, centerX, centerZ), dist(kb, spanF, centerX, centerZ)));
        // Only at one block per pixel or closer do the nearest HONEST_TILES fine tiles try block
        // geometry. A try uses up a slot even when the cells are not ready.
        int honestLeft = bpp <= 1.0 ? HONEST_TILES : 0;
        for (Key k : inner) {
            if (honestLeft > 0) {
                honestLeft--;
                float[] quads = honestQuads(k, slice, (MAX_LEVEL - fine) * 1000.0 - 100);
                if (quads != null && hole != null) {
                    quads = withoutHole(quads, k.tx() * (double) spanF, k.tz() * (double) spanF, hole);
                }
                // With no cells yet, the tile falls through to its texture below.
                if (quads != null) {
                    submitHonest(context, quads, k.tx() * (double) spanF - cam.x, y, k.tz() * (double) spanF - cam.z);
                    submitted++;
                    continue;
                }
            }
            Tile tile = touch(k, true, now, (MAX_LEVEL - fine) * 1000.0 + Math.sqrt(dist(k, spanF, centerX, centerZ)) / spanF);
            float u0 = 0;
            float v0 = 0;
            float uv = 1.0f;
            if (tile == null || tile.texture == null) {
                // not baked yet: this pixel stays with its parent until the fine tile arrives
                Key parent = new Key(coarse, Math.floorDiv(k.tx(), per), Math.floorDiv(k.tz(), per), variant);
                tile = touch(parent, true, now, (MAX_LEVEL - coarse) * 1000.0);
                if (tile == null || tile.texture == null) {
                    continue;
                }
                uv = 1.0f / per;
                u0 = Math.floorMod(k.tx(), per) * uv;
                v0 = Math.floorMod(k.tz(), per) * uv;
            }
            submitCapHoled(context, tile, k.tx() * (double) spanF, k.tz() * (double) spanF, cam, y, spanF, u0, v0, uv, hole);
            submitted++;
        }
        /* Coarse level: the rest of the bounds, outside the window the fine level covers. */
        for (int tz = (int) Math.floor(bounds[1] / spanC); tz <= (int) Math.floor(bounds[3] / spanC); tz++) {
            for (int tx = (int) Math.floor(bounds[0] / spanC); tx <= (int) Math.floor(bounds[2] / spanC); tx++) {
                if (tx >= cx0 && tx <= cx1 && tz >= cz0 && tz <= cz1) {
                    continue; // already covered by the fine level
                }
                var key = new Key(coarse, tx, tz, variant);
                // The extra 500 ranks these after same-level tiles nearer the center.
                Tile tile = touch(key, true, now, (MAX_LEVEL - coarse) * 1000.0 + 500 + Math.sqrt(dist(key, spanC, centerX, centerZ)) / spanC);
                if (tile != null && tile.texture != null) {
                    submitCapHoled(context, tile, tx * (double) spanC, tz * (double) spanC, cam, y, spanC, 0, 0, 1.0f, hole);
                    submitted++;
                }
            }
        }
        // Logs only the first frame that submits anything; capLogAt is never reset.
        if (submitted > 0 && capLogAt == 0) {
            capLogAt = now;
            VoxyMapClient.LOGGER.info(
                    "[VoxyMap] layer cap: slice {} fine {} coarse {} submitted {}",
                    slice, fine, coarse, submitted);
        }
        // Same eviction as draw.
        evict();
    }

    // Where the line from the focused player to the camera crosses the plane, as {x, z, radius}; null if it doesn't.
    private static double[] focusHole(double planeY) {
        if (!PlayerFocus.active()) {
            return null;
        }
        double tx = PlayerFocus.x();
        double ty = PlayerFocus.y();
        double tz = PlayerFocus.z();
        double cx = VoxyMapCameraController.cameraX();
        double cy = VoxyMapCameraController.cameraY();
        double cz = VoxyMapCameraController.cameraZ();
        // Null unless the plane lies strictly between the player and the camera.
        if (planeY <= ty || cy <= planeY) {
            return null;
        }
        // Fraction of the way up from player to camera; e.g. player y 64, plane 74, camera 114
        // gives 0.2.
        double k = (planeY - ty) / (cy - ty);
        double hx = tx + (cx - tx) * k;
        double hz = tz + (cz - tz) * k;
        double dist = Math.sqrt((hx - tx) * (hx - tx) + (planeY - ty) * (planeY - ty) + (hz - tz) * (hz - tz));
        // The hole widens with the distance from player to crossing point.
        double r = FocusCompositor.coneBase() + 1.5 + FocusCompositor.coneSlope() * dist;
        return new double[]{hx, hz, r};
    }

    /**
     * Keeps the 7-float quads whose block center lies outside the circle; returns the input array
     * itself when none are removed, and otherwise a new array, so a cached array is never altered.
     */
    private static float[] withoutHole(float[] quads, double ox, double oz, double[] hole) {
        float[] out = new float[quads.length];
        int n = 0;
        double r2 = hole[2] * hole[2];
        for (int i = 0; i < quads.length; i += 7) {
            double dx = ox + quads[i] + 0.5 - hole[0];
            double dz = oz + quads[i + 1] + 0.5 - hole[1];
            if (dx * dx + dz * dz > r2) {
                System.arraycopy(quads, i, out, n, 7);
                n += 7;
            }
        }
        return n == quads.length ? quads : Arrays.copyOf(out, n);
    }

    private void submitCapHoled(LevelRenderContext context, Tile tile, double wx, double wz, Vec3 cam, float y, int span, float u0, float v0, float uv, double[] hole) {
        // If the tile's square misses the hole's bounding square, the whole tile goes out as one
        // quad.
        if (hole == null || wx + span < hole[0] - hole[2] || wx > hole[0] + hole[2]
                || wz + span < hole[1] - hole[2] || wz > hole[1] + hole[2]) {
            submitCap(context, tile, wx - cam.x, y, wz - cam.z, span, u0, v0, uv);
            return;
        }
        var mc = Minecraft.getInstance();
        // Render types take an Identifier, so the texture is registered once under a unique name
        // from capIds.
        if (tile.id == null) {
            tile.id = Identifier.fromNamespaceAndPath("voxymapaddon", "map2d/cap" + capIds++);
            mc.getTextureManager().register(tile.id, tile.texture);
        }
        int grid = 64; // split into cells so the ones inside the hole can be skipped
        // Cell size is span / 64 blocks, e.g. 2 blocks on a level-0 tile; cells whose center falls
        // in the circle are dropped.
        float cell = (float) span / grid;
        // UVs step by uv / 64, so a parent sub-square stays correctly mapped.
        float cuv = uv / grid;
        float ox = (float) (wx - cam.x);
        float oz = (float) (wz - cam.z);
        double r2 = hole[2] * hole[2];
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(),
                RenderTypes.textPolygonOffset(tile.id),
                (pose, vc) -> {
                    for (int j = 0; j < grid; j++) {
                        for (int i = 0; i < grid; i++) {
                            double dx = wx + (i + 0.5) * cell - hole[0];
                            double dz = wz + (j + 0.5) * cell - hole[1];
                            if (dx * dx + dz * dz <= r2) {
                                continue;
                            }
                            float x0 = ox + i * cell;
                            float z0 = oz + j * cell;
                            float uu = u0 + i * cuv;
                            float vv = v0 + j * cuv;
                            capVertex(vc, pose, x0, y, z0, uu, vv);
                            capVertex(vc, pose, x0, y, z0 + cell, uu, vv + cuv);
                            capVertex(vc, pose, x0 + cell, y, z0 + cell, uu + cuv, vv + cuv);
                            capVertex(vc, pose, x0 + cell, y, z0, uu + cuv, vv);
                        }
                    }
                });
    }

    private void submitCap(LevelRenderContext context, Tile tile, double x, float y, double z, int span, float u0, float v0, float uv) {
        var mc = Minecraft.getInstance();
        // Same lazy registration as submitCapHoled; a tile keeps one id for life.
        if (tile.id == null) {
            tile.id = Identifier.fromNamespaceAndPath("voxymapaddon", "map2d/cap" + capIds++);
            mc.getTextureManager().register(tile.id, tile.texture);
        }
        float x0 = (float) x;
        float z0 = (float) z;
        // One quad over span blocks, using the UV sub-square u0..u0+uv and v0..v0+uv.
        float x1 = x0 + span;
        float z1 = z0 + span;
        float u1 = u0 + uv;
        float v1 = v0 + uv;
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(),
                RenderTypes.textPolygonOffset(tile.id),
                (pose, vc) -> {
                    capVertex(vc, pose, x0, y, z0, u0, v0);
                    capVertex(vc, pose, x0, y, z1, u0, v1);
                    capVertex(vc, pose, x1, y, z1, u1, v1);
                    capVertex(vc, pose, x1, y, z0, u1, v0);
                });
    }
    /**
     * Static, so names stay unique across instances.
     */
    private static int capIds;
    private static final int HONEST_TILES = 12;
    /**
     * Block-geometry cache; it is cleared wholesale once it holds more than 64 entries before
     * adding.
     */
    private final Map<Key, float[]> honest = new HashMap<>();
    private long capLogAt;

    /**
     * Block-textured quads for one fine tile at the cut, seven floats each (x, z, u0, v0, u1, v1,
     * tint), one per visible block. Returns null while the engine has no cells for the tile.
     */
    private float[] honestQuads(Key key, int slice, double priority) {
        float[] cached = honest.get(key);
        if (cached != null) {
            return cached;
        }
        // Returns null while the engine has no cells yet, and caches nothing in that case.
        var cells = engine.capCells(key.tx(), key.tz(), slice, priority);
        if (cells == null) {
            return null;
        }
        var level = Minecraft.getInstance().level;
        float[] out = new float[W * W * 7];
        int n = 0;
        // Cells run row by row: x = i % W, z = i / W. Cells that are null, air or have no top
        // sprite are skipped, as are all cells when no level is loaded.
        for (int i = 0; i < W * W; i++) {
            var state = cells.states()[i];
            if (state == null || state.isAir() || level == null) {
                continue;
            }
            var info = BlockTone.info(state, level, BlockPos.ZERO);
            var top = info.top();
            if (top == null) {
                continue;
            }
            int tint = cells.tints()[i];
            out[n++] = i % W;
            out[n++] = i / W;
            out[n++] = top.getU0();
            out[n++] = top.getV0();
            out[n++] = top.getU1();
            out[n++] = top.getV1();
            // The tint travels as raw float bits: -1 stays as is, others get full alpha;
            // submitHonest reads it back with floatToRawIntBits.
            out[n++] = Float.intBitsToFloat(tint == -1 ? -1 : tint | 0xFF000000);
        }
        // Trimmed to the filled length, 7 floats per visible block.
        float[] quads = Arrays.copyOf(out, n);
        if (honest.size() > 64) {
            honest.clear();
        }
        honest.put(key, quads);
        return quads;
    }

    private void submitHonest(LevelRenderContext context, float[] quads, double x, float y, double z) {
        float ox = (float) x;
        float oz = (float) z;
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(),
                RenderTypes.textPolygonOffset(TextureAtlas.LOCATION_BLOCKS),
                (pose, vc) -> {
                    // Each block is a one-unit quad with its own atlas UVs and tint, wound in the
                    // same order as capVertex quads.
                    for (int i = 0; i < quads.length; i += 7) {
                        float x0 = ox + quads[i];
                        float z0 = oz + quads[i + 1];
                        float u0 = quads[i + 2];
                        float v0 = quads[i + 3];
                        float u1 = quads[i + 4];
                        float v1 = quads[i + 5];
                        int color = Float.floatToRawIntBits(quads[i + 6]);
                        honestVertex(vc, pose, x0, y, z0, u0, v0, color);
                        honestVertex(vc, pose, x0, y, z0 + 1, u0, v1, color);
                        honestVertex(vc, pose, x0 + 1, y, z0 + 1, u1, v1, color);
                        honestVertex(vc, pose, x0 + 1, y, z0, u1, v0, color);
                    }
                });
    }

    private static void honestVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color) {
        vc.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setLight(0xF00000);
    }

    private static void capVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v) {
        // White vertex color leaves the map texture untinted.
        vc.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setLight(0xF00000);
    }

    private void upload(Tile tile) {
        int[] px = tile.pixels;
        // Clearing pixels first keeps the same array from being uploaded twice; later refreshes
        // reuse the existing texture.
        tile.pixels = null;
        if (tile.texture == null) {
            tile.texture = new DynamicTexture(() -> "VoxyMap 2D tile", W, W, false);
        }
        NativeImage image = tile.texture.getPixels();
        int[] abgr = uploadBuffer;
        // Converts ARGB to ABGR into the shared buffer, then writes it straight into the image
        // memory before uploading.
        for (int i = 0; i < px.length; i++) {
            abgr[i] = MinimapRenderer.argbToAbgr(px[i]);
        }
        MemoryUtil.memIntBuffer(image.getPointer(), W * W).put(abgr);
        tile.texture.upload();
        uploadsLeft--;
    }

    private static void release(Tile t) {
        // A registered texture is handed back to the texture manager; an unregistered one is
        // closed directly.
        if (t.id != null) {
            Minecraft.getInstance().getTextureManager().release(t.id);
        } else if (t.texture != null) {
            t.texture.close();
        }
    }

    /**
     * Squared distance from the tile center; enough for sorting, and callers take the root for
     * priorities.
     */
    private static double dist(Key key, int span, double cx, double cz) {
        double dx = key.tx() * (double) span + span / 2.0 - cx;
        double dz = key.tz() * (double) span + span / 2.0 - cz;
        return dx * dx + dz * dz;
    }

    public double topAt(double x, double z) {
        return engine.topAt(x, z);
    }

    /**
     * Only trims once the cache passes MAX_TILES, removing least recently used tiles first.
     */
    private void evict() {
        if (tiles.size() <= MAX_TILES) {
            return;
        }
        // Oldest first, stopping at tiles used as recently as the newest one.
        List<Map.Entry<Key, Tile>> entries = new ArrayList<>(tiles.entrySet());
        entries.sort((a, b) -> Long.compare(a.getValue().usedAt, b.getValue().usedAt));
        int remove = tiles.size() - MAX_TILES;
        // Tiles sharing the newest usedAt are kept even if the cache stays over the limit; draw
        // stamps each level separately, so this protects the last level drawn.
        long newest = entries.get(entries.size() - 1).getValue().usedAt;
        for (int i = 0; i < remove && i < entries.size(); i++) {
            if (entries.get(i).getValue().usedAt == newest) {
                break;
            }
            release(entries.get(i).getValue());
            tiles.remove(entries.get(i).getKey());
            // Dropping the key also makes drain ignore late results for it.
            wanted.remove(entries.get(i).getKey());
        }
    }

    /**
     * Frees every texture and empties both collections; cached block quads are not cleared here.
     */
    void close() {
        for (Tile t : tiles.values()) {
            release(t);
        }
        tiles.clear();
        wanted.clear();
    }
}
