package dev.meldario.voxymapaddon.client.compat;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects VoxyMap LTS through the mod id "voxymap".
 */
public final class LtsPresence {
	/**
	 * Read once when the class initializes; present() never asks the loader again.
	 */
	private static final boolean PRESENT =
			FabricLoader.getInstance().isModLoaded("voxymap");

	private static final Logger LOGGER = LoggerFactory.getLogger("voxymap");
	/**
	 * Guarded by the class monitor through the synchronized logOnce.
	 */
	private static boolean logged;

	private LtsPresence() {
	}

	/** Whether VoxyMap LTS is installed alongside this addon. */
	public static boolean present() {
		return PRESENT;
	}

	/** Logs the LTS notice once per session. */
	public static synchronized void logOnce() {
		if (!logged) {
			logged = true;
			LOGGER.info("[VoxyMap] VoxyMap LTS is installed; VoxyMap Addon replaces it");
		}
	}
}
