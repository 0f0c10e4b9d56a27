package dev.meldario.voxymapaddon.client.integration;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Compatibility check for the Spatial GUI mod.
 */
public final class SpatialGuiCompat {

    /**
     * The installed mod set does not change at runtime, so this is checked only once.
     */
    private static final boolean AVAILABLE = FabricLoader.getInstance().isModLoaded("spatial-gui");

    private SpatialGuiCompat() {
    }

    /** Whether Spatial GUI is installed at all. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /** Whether the flat map should open: Spatial GUI is installed and the setting selects it. */
    public static boolean opensFlatMap() {
        // The setting is read on every call, so toggling it applies without a restart.
        return AVAILABLE && VoxyMapSettings.spatialGuiFlatMap();
    }
}
