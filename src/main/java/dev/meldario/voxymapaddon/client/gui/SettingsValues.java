/*
 * Turns current map settings and environment checks into strings and flags for the settings
 * controls, reading static state on every call instead of caching.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.GraphicsBackend;
import dev.meldario.voxymapaddon.client.map.MapOverlay;
import dev.meldario.voxymapaddon.client.map.MinimapOverlays;
import dev.meldario.voxymapaddon.client.map.OreMaskController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.map.VoxyShaderPatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Centralized value-to-label conversion for map-settings controls. */
final class SettingsValues {
    private SettingsValues() {}

    /**
     * True only when the slime-chunk overlay is switched on but the slime seed isn't known for the
     * current client.
     */
    static boolean slimeSeedMissing() {
        return VoxyMapSettings.overlayShown(MapOverlay.SLIME_CHUNKS)
                && !MinimapOverlays.slimeSeedKnown(Minecraft.getInstance());
    }

    /**
     * Whole values print without decimals: 2.0 gives "x2", while 0.5 gives "x0.5".
     */
    static String minimapZoomLabel() {
        double value = VoxyMapSettings.minimapPixelsPerBlock();
        return value == Math.rint(value) ? "x" + (int) value : "x" + value;
    }

    /**
     * Resolved through the current translations on each call; unlimited uses its own key,
     * otherwise the block count fills the distance key.
     */
    static String waypointRangeLabel() {
        VoxyMapSettings.WaypointRange range = VoxyMapSettings.waypointRange();
        return range.unlimited()
                ? Component.translatable("screen.voxymapaddon.settings.waypointrange.unlimited").getString()
                : Component.translatable("screen.voxymapaddon.waypoints.distance", range.blocks()).getString();
    }

    /**
     * Checks run in order and the first failure decides the key, so a missing Voxy hides later
     * causes; the ok key only comes back when all four checks pass.
     */
    static String diagnosticsKey() {
        if (!VoxyPresence.voxy()) return "screen.voxymapaddon.diagnostics.no_voxy";
        if (!GraphicsBackend.openGl()) return "screen.voxymapaddon.diagnostics.vulkan";
        if (!VoxyShaderPatcher.isSupported()) return "screen.voxymapaddon.diagnostics.shader_unsupported";
        if (!OreMaskController.isSupported()) return "screen.voxymapaddon.diagnostics.ore_mask_unsupported";
        return "screen.voxymapaddon.diagnostics.ok";
    }
}
