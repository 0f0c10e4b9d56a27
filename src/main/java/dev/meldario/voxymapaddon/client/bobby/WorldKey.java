package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Which cache to read: server × seed × dimension.
 *
 * @param seedHash biome zoom seed hash of the level
 */
public record WorldKey(String server, String host, long seedHash, Identifier dimension) {
	/** Cached reflective handle to the biome zoom seed. */
	private static volatile Field zoomSeed;

	public static WorldKey of(Minecraft mc, ClientLevel level) {
		ServerData data = mc.getCurrentServer();
		// the host is the server address without a trailing :port
		String server;
		String host;
		// In singleplayer, server and host are both the level name.
		if (mc.getSingleplayerServer() != null) server = host = mc.getSingleplayerServer().getWorldData().getLevelName();
		else if (data != null) {
			server = data.ip;
			// Cuts at the last colon, so "host:25565" becomes "host". An address with no colon is
			// kept whole.
			host = data.ip.contains(":") ? data.ip.substring(0, data.ip.lastIndexOf(':')) : data.ip;
		}
		else server = host = "unknown";
		// server keeps the port, so the same host on two ports gets separate cache directories.
		return new WorldKey(server, host, seedHash(level), level.dimension().identifier());
	}

	public static long seedHash(ClientLevel level) {
		try {
			Field f = zoomSeed;
			if (f == null) {
				f = BiomeManager.class.getDeclaredField("biomeZoomSeed");
				f.setAccessible(true);
				zoomSeed = f;
			}
			return f.getLong(level.getBiomeManager());
		} catch (ReflectiveOperationException e) {
			VoxyMapClient.LOGGER.warn("Bobby Map: cannot read seed hash", e);
			// On failure the seed is 0, so all such levels on one server share a seed directory.
			return 0;
		}
	}

	/** Replaces every character other than letters, digits, '.' and '-' with
	 *  '_'; an empty name becomes "_". */
	public static String safe(String s) {
		StringBuilder b = new StringBuilder();
		// Works per UTF-16 char, so a surrogate pair becomes "__". Non-ASCII letters and digits
		// are kept.
		for (char c : s.toCharArray()) b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
		String r = b.toString();
		return r.isEmpty() ? "_" : r;
	}

	/** {@code <root>/<server>/<seed>/<namespace>/<path>}. */
	public Path cacheDir(Path root) {
		// Lowercased with Locale.ROOT so address case variants share a directory whatever the
		// locale. A negative seed keeps its '-'.
		return root.resolve(safe(server.toLowerCase(Locale.ROOT))).resolve(Long.toString(seedHash))
				.resolve(safe(dimension.getNamespace())).resolve(safe(dimension.getPath()));
	}

	public String label() {
		return dimension.getPath();
	}
}
