/*
 * Caches one 128x128 dynamic texture per 8x8-chunk region and fills it one chunk tile at a time.
 * update must run before regionTexture is read each frame. It resets on a level change, picks a
 * scan mode, scans chunks in rings around the player within a budget, uploads changed textures
 * once, then evicts least recently used regions beyond the cap. REGIONS, SCANNED_AT and the mode
 * fields are shared static state. Both scanning and regionTexture stamp lastUsed from one counter,
 * and that stamp sets the eviction order.
 */
package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Per-region dynamic textures for the flat map.
 *
 * A region is an 8x8 block of chunks (one 128-square texture). The scan walks
 * the render-distance chunks nearest-first within a per-frame budget; each
 * chunk is a {@link MinimapTileCache} tile written with {@code setPixelABGR}.
 */
public final class FlatMapTerrain {
	public static final int REGION_CHUNKS = 8;
	public static final int REGION_BLOCKS = REGION_CHUNKS * 16;
	/**
	 * Eviction starts only once the number of regions exceeds this, and it trims back to exactly
	 * this many.
	 */
	static final int MAX_REGIONS = 192;
	/**
	 * Only chunks actually scanned count against the budget; skipped or unloaded chunks are free.
	 */
	private static final int CHUNKS_PER_FRAME = 32;
	private static final long RESCAN_MILLIS = 4_000L;

	private static final Map<Long, Region> REGIONS = new HashMap<>();
	/**
	 * Chunk key to the time of its last scan in milliseconds; clearing it makes every chunk
	 * eligible for rescanning.
	 */
	private static final Map<Long, Long> SCANNED_AT = new HashMap<>();
	private static Level level;
	private static MinimapTileCache.ScanMode mode;
	/**
	 * Player Y when the mode was chosen; in cave mode, a move of 8 or more blocks from it triggers
	 * a full rescan.
	 */
	private static int modeY;
	/**
	 * Increasing stamp for lastUsed, giving an LRU order that does not depend on clock time.
	 */
	private static long useCounter;

	private FlatMapTerrain() {
	}

	/** Scan nearby chunks and upload dirty regions. */
	public static void update(final Minecraft minecraft) {
		final Player player = minecraft.player;
		final Level current = minecraft.level;
		if (player == null || current == null) return;
		// Levels are compared by identity; a new level releases every texture and scan time before
		// it is adopted.
		if (current != level) {
			clear(minecraft);
			level = current;
		}
		final int playerY = (int) Math.floor(player.getY());
		final var scanMode = MinimapTileCache.scanMode(current.dimensionType().hasCeiling(),
				playerY, current.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						(int) Math.floor(player.getX()), (int) Math.floor(player.getZ())));
		// Caves are used only if the server allows them for this dimension; otherwise SURFACE is
		// forced.
		var effective = ServerRules.cavesAllowed(current.dimension().equals(Level.NETHER))
				? scanMode : MinimapTileCache.ScanMode.SURFACE;
		// && binds tighter than ||, so this reads as a mode change OR a cave-level shift. For
		// example, with modeY 40 in cave mode, reaching Y 32 (a difference of 8) resets. Only the
		// scan times are cleared; old pixels stay until each chunk is rescanned.
		if (effective != mode || effective == MinimapTileCache.ScanMode.CAVE
				&& Math.abs(playerY - modeY) >= 8) {
			// Mode or cave level changed: everything has to be rescanned.
			mode = effective;
			modeY = playerY;
			SCANNED_AT.clear();
		}

		final int playerChunkX = Math.floorDiv((int) Math.floor(player.getX()), 16);
		final int playerChunkZ = Math.floorDiv((int) Math.floor(player.getZ()), 16);
		final int radius = Math.max(2, minecraft.options.getEffectiveRenderDistance());
		final long now = System.currentTimeMillis();
		int budget = CHUNKS_PER_FRAME;
		// Visits chunks ring by ring from the player's chunk outward. Edge rows step by 1, and
		// middle rows step by 2*ring so that only dx = -ring and dx = ring are visited, e.g. 16
		// chunks in ring 2. Each frame restarts at ring 0, but recently scanned chunks return at
		// once without spending budget.
		for (int ring = 0; ring <= radius && budget > 0; ring++)
			for (int dz = -ring; dz <= ring && budget > 0; dz++)
				for (int dx = -ring, step = (dz == -ring || dz == ring) ? 1 : ring * 2;
						dx <= ring && budget > 0; dx += Math.max(1, step))
					if (scanChunk(minecraft, current, playerChunkX + dx, playerChunkZ + dz, now)) budget--;

		// Uploads each changed region once per frame, after all of its tiles for the frame have
		// been written.
		for (Region region : REGIONS.values()) {
			if (region.dirty) {
				region.texture.upload();
				region.dirty = false;
			}
		}
		// The player's own region is passed so it is never evicted.
		evict(minecraft, Math.floorDiv(playerChunkX, REGION_CHUNKS),
				Math.floorDiv(playerChunkZ, REGION_CHUNKS));
	}

	private static boolean scanChunk(Minecraft minecraft, Level current, int chunkX, int chunkZ, long now) {
		long key = MinimapTileCache.key(chunkX, chunkZ);
		Long scanned = SCANNED_AT.get(key);
		if (scanned != null && now - scanned < RESCAN_MILLIS) return false;
		// Does not load chunks; an unloaded chunk returns null, is not marked scanned and is
		// retried next frame.
		ChunkAccess chunk = current.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
		if (chunk == null) return false;
		int[] tile = MinimapTileCache.computeTile(current, chunk, chunkX, chunkZ, mode, modeY);
		SCANNED_AT.put(key, now);
		Region region = region(minecraft, Math.floorDiv(chunkX, REGION_CHUNKS),
				Math.floorDiv(chunkZ, REGION_CHUNKS));
		NativeImage pixels = region.texture.getPixels();
		int size = MinimapTileCache.TILE_SIZE;
		// floorMod gives the tile's slot inside the region even for negative coordinates; e.g.
		// chunk -1 lies in region -1 at column 7.
		int baseX = Math.floorMod(chunkX, REGION_CHUNKS) * size;
		int baseY = Math.floorMod(chunkZ, REGION_CHUNKS) * size;
		for (int ty = 0; ty < size; ty++)
			for (int tx = 0; tx < size; tx++)
				pixels.setPixelABGR(baseX + tx, baseY + ty,
						MinimapRenderer.argbToAbgr(tile[ty * size + tx]));
		region.dirty = true;
		region.lastUsed = ++useCounter;
		return true;
	}

	private static Region region(Minecraft minecraft, int regionX, int regionZ) {
		long key = MinimapTileCache.key(regionX, regionZ);
		Region region = REGIONS.get(key);
		// Regions are created lazily, with an id built from their coordinates, and registered with
		// the texture manager so they can be drawn by id.
		if (region == null) {
			Identifier id = Identifier.fromNamespaceAndPath("voxymapaddon",
					"flat_map/" + regionX + "_" + regionZ);
			var texture = new DynamicTexture(() -> "VoxyMap flat map " + regionX + "," + regionZ,
					REGION_BLOCKS, REGION_BLOCKS, true);
			minecraft.getTextureManager().register(id, texture);
			region = new Region(id, texture);
			REGIONS.put(key, region);
		}
		return region;
	}

	/** The region's texture id, or null if it has none yet; marks the region as recently used. */
	public static Identifier regionTexture(int regionX, int regionZ) {
		Region region = REGIONS.get(MinimapTileCache.key(regionX, regionZ));
		if (region == null) return null;
		// Drawing a region counts as use, so regions on screen outlive regions that are only
		// scanned.
		region.lastUsed = ++useCounter;
		return region.id;
	}

	private static void evict(Minecraft minecraft, int playerRegionX, int playerRegionZ) {
		if (REGIONS.size() <= MAX_REGIONS) return;
		// Asks for exactly the excess over MAX_REGIONS, always excluding the player's region.
		List<Long> victims = evictionOrder(REGIONS.keySet(), key -> REGIONS.get(key).lastUsed,
				playerRegionX, playerRegionZ, REGIONS.size() - MAX_REGIONS);
		// Turned into a set for the membership checks when pruning SCANNED_AT.
		Set<Long> removed = new HashSet<>(victims);
		for (Long key : victims) {
			Region region = REGIONS.remove(key);
			minecraft.getTextureManager().release(region.id);
		}
		// Forget scan times of chunks in removed regions so they get rescanned.
		SCANNED_AT.keySet().removeIf(key -> removed.contains(MinimapTileCache.key(
				Math.floorDiv(MinimapTileCache.keyX(key), REGION_CHUNKS),
				Math.floorDiv(MinimapTileCache.keyZ(key), REGION_CHUNKS))));
	}

	/** Least recently used region keys, excluding the given region, at most {@code count}. */
	static List<Long> evictionOrder(Set<Long> keys, ToLongFunction<Long> lastUsed,
			int keepRegionX, int keepRegionZ, int count) {
		long keep = MinimapTileCache.key(keepRegionX, keepRegionZ);
		List<Long> candidates = new ArrayList<>();
		for (Long key : keys) if (key != keep) candidates.add(key);
		// Sorts ascending by lastUsed, so the oldest come first; e.g. stamps 5, 3 and 9 with count
		// 2 give the regions stamped 3 and 5.
		candidates.sort(Comparator.comparingLong(lastUsed));
		return List.copyOf(candidates.subList(0, Math.min(count, candidates.size())));
	}

	/**
	 * Releases every registered texture. It also sets level and mode to null, so the next update
	 * adopts the current level and takes the mode-change branch again.
	 */
	public static void clear(Minecraft minecraft) {
		for (Region region : REGIONS.values()) minecraft.getTextureManager().release(region.id);
		REGIONS.clear();
		SCANNED_AT.clear();
		level = null;
		mode = null;
	}

	/**
	 * dirty is set when scanChunk writes pixels and cleared after the upload in update.
	 */
	private static final class Region {
		final Identifier id;
		final DynamicTexture texture;
		boolean dirty;
		long lastUsed;

		Region(Identifier id, DynamicTexture texture) {
			this.id = id;
			this.texture = texture;
		}
	}
}
