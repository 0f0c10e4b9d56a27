/*
 * Detects once, at class load, whether the Voxy and Bobby mods are loaded, and reports each, plus
 * whether both are present.
 */
package dev.meldario.voxymapaddon.client.map;

import net.fabricmc.loader.api.FabricLoader;

public final class VoxyPresence {
    private static final boolean VOXY = FabricLoader.getInstance().isModLoaded("voxy");
    private static final boolean BOBBY = FabricLoader.getInstance().isModLoaded("bobby");

    private VoxyPresence() {
    }

    public static boolean voxy() {
        return VOXY;
    }

    public static boolean bobby() {
        return BOBBY;
    }

    public static boolean voxyOnlyForMap() {
        return VOXY && BOBBY;
    }
}
