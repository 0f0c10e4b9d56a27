/*
 * Turns off Voxy's environmental fog while the map is shown by writing a public VoxyConfig field
 * through reflection, then puts the earlier value back. The field is looked up once, trying
 * useEnvironmentalFog before fogMode, and its type decides whether "off" or false is written.
 * Suppression saves the current value only on its first call since the last restore, so repeated
 * calls keep the real original. Restore writes it back and clears the saved state even when the
 * write fails. Both methods do nothing without Voxy or the field, and only the first access
 * failure is logged.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.lang.reflect.Field;

import me.cortex.voxy.client.config.VoxyConfig;

/**
 * Temporarily overrides Voxy's environmental fog setting while the map is shown.
 * The original value is captured on first suppression and restored afterwards.
 */
public final class VoxyBridge {
    /**
     * Set by the first suppression and cleared by restore; it marks previousFogValue as holding
     * the user's own setting.
     */
    private static boolean previousCaptured;
    private static Object previousFogValue;
    private static boolean accessFailureLogged;

    /** Resolved lazily on first use. */
    private static final class Holder {
        /**
         * The holder class is loaded only on first access, and both callers check Voxy presence
         * first, so the reflection lookup runs only when Voxy is loaded.
         */
        static final Field FOG_FIELD = resolveFogField();
        /** A {@code String fogMode} field is disabled with "off"; a {@code boolean useEnvironmentalFog} field with false. */
        static final boolean STRING_FOG_MODE =
                FOG_FIELD != null && FOG_FIELD.getType() == String.class;
    }

    private VoxyBridge() {}

    public static void suppressEnvironmentalFogForMap() {
        if (!VoxyPresence.voxy()) return;
        if (Holder.FOG_FIELD == null) return;
        // Turning suppression off in the settings while the map is shown restores the saved value
        // at once.
        if (!VoxyMapSettings.fogSuppressionActive()) {
            restoreEnvironmentalFogAfterMap();
            return;
        }
        try {
            VoxyConfig configuration = VoxyConfig.CONFIG;
            // Without a config instance nothing is captured, so a later restore does nothing.
            if (configuration == null) return;
            Object current = Holder.FOG_FIELD.get(configuration);
            if (!previousCaptured) {
                previousFogValue = current;
                previousCaptured = true;
            }
            Object disabled = Holder.STRING_FOG_MODE ? "off" : Boolean.FALSE;
            // The write is skipped when fog is already disabled, but the value is still captured
            // above so restore returns it as it was.
            if (!disabled.equals(current)) Holder.FOG_FIELD.set(configuration, disabled);
        } catch (RuntimeException | IllegalAccessException exception) {
            logAccessFailure(exception);
        }
    }

    public static void restoreEnvironmentalFogAfterMap() {
        if (!VoxyPresence.voxy()) return;
        if (!previousCaptured || Holder.FOG_FIELD == null) return;
        try {
            VoxyConfig configuration = VoxyConfig.CONFIG;
            if (configuration != null) {
                Holder.FOG_FIELD.set(configuration, previousFogValue);
            }
        } catch (RuntimeException | IllegalAccessException exception) {
            logAccessFailure(exception);
        } finally {
            // Cleared in finally, so the next suppression captures a fresh original even after a
            // failed restore.
            previousCaptured = false;
            previousFogValue = null;
        }
    }

    private static Field resolveFogField() {
        for (String name : new String[]{"useEnvironmentalFog", "fogMode"}) {
            try {
                // getField finds only public fields, including inherited ones; the first name
                // found wins.
                return VoxyConfig.class.getField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        VoxyMapClient.LOGGER.info("[VoxyMap] Voxy has no configurable environmental fog field; no override is needed.");
        // A null field makes both public methods return early.
        return null;
    }

    private static void logAccessFailure(Exception exception) {
        if (!accessFailureLogged) {
            accessFailureLogged = true;
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not temporarily change Voxy fog settings.", exception);
        }
    }
}
