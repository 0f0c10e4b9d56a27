/*
 * Identifies a world by its dimension key plus the biome zoom seed read reflectively from the
 * level's biome manager, and derives a short hex id by hashing the two together. Equality and
 * hashing use only the key's identifier and the seed.
 */
package dev.meldario.voxymapaddon.client.bobby;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;

/** A world identified by its dimension plus its biome seed hash, not by any
 *  world name. */
public final class WorldId {
	/**
	 * Reflective handle to the seed field, looked up on first use and reused after that.
	 */
	private static volatile Field zoomSeed;

	public final ResourceKey<Level> key;
	public final long biomeSeed;

	public WorldId(ResourceKey<Level> key, long biomeSeed) {
		this.key = key;
		this.biomeSeed = biomeSeed;
	}

	public static WorldId of(Level level) {
		// A null level gives a null id rather than an exception.
		return level == null ? null : new WorldId(level.dimension(), seedHash(level));
	}

	public static long seedHash(Level level) {
		try {
			Field f = zoomSeed;
			if (f == null) {
				f = BiomeManager.class.getDeclaredField("biomeZoomSeed");
				f.setAccessible(true);
				zoomSeed = f;
			}
			return f.getLong(level.getBiomeManager());
		} catch (ReflectiveOperationException e) {
			// A failed lookup or read gives 0L and is not logged.
			return 0L;
		}
	}

	/** The same world in another dimension. */
	public WorldId inDimension(ResourceKey<Level> other) {
		// Keeps the biome seed and swaps only the dimension key.
		return new WorldId(other, this.biomeSeed);
	}

	/** SHA-256 of biome seed + dimension key, as the first 32 hex chars. */
	public String getWorldId() {
		// The decimal seed is followed directly by the key's text, with no separator: seed 5 and
		// key text K give "5K".
		String data = this.biomeSeed + this.key.toString();
		try {
			// The text is encoded with the JVM's default charset before hashing.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(Charset.defaultCharset()));
			StringBuilder hex = new StringBuilder(64);
			// Masking with 255 prints the byte unsigned, so -1 becomes "ff". SHA-256 gives 32
			// bytes, which makes 64 hex characters.
			for (byte b : hash) hex.append(String.format("%02x", b & 255));
			// Keeping 32 hex characters keeps the first 16 bytes of the hash.
			return hex.substring(0, 32);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// The key is compared by its identifier only, and hashCode below uses the same two fields.
		return o instanceof WorldId w
				&& w.biomeSeed == this.biomeSeed && w.key.identifier().equals(this.key.identifier());
	}

	@Override
	public int hashCode() {
		return Long.hashCode(biomeSeed) * 31 + this.key.identifier().hashCode();
	}

	@Override
	public String toString() {
		return "WorldId[" + this.key.identifier() + ", " + this.biomeSeed + "]";
	}
}
