/*
 * Turns route distances, durations and travel modes into translatable chat components for the
 * route display, rounding numbers into readable steps first.
 */
package dev.meldario.voxymapaddon.client.nav;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class RouteText {
    private RouteText() {}

    public static Component distance(double blocks) {
        // Locale.ROOT fixes the decimal separator to a dot, e.g. 1234 blocks becomes "1.2".
        return blocks >= 1000
                ? Component.translatable("hud.voxymapaddon.route.unit.kilometers",
                        String.format(Locale.ROOT, "%.1f", blocks / 1000))
                : Component.translatable("hud.voxymapaddon.route.unit.meters", Long.toString(roundedMeters(blocks)));
    }

    static long roundedMeters(double blocks) {
        // Under 100 rounds to the nearest block and never goes negative; above that rounds to
        // tens, e.g. 347 becomes 350.
        return blocks < 100 ? Math.max(0, Math.round(blocks)) : Math.round(blocks / 10) * 10;
    }

    public static Component duration(double seconds) {
        // Rounds to whole minutes, so anything under 30 s reads as under a minute and 89 s reads
        // as 1 minute.
        long minutes = Math.round(seconds / 60);
        return minutes < 1
                ? Component.translatable("hud.voxymapaddon.route.unit.under_minute")
                : Component.translatable("hud.voxymapaddon.route.unit.minutes", Long.toString(minutes));
    }

    public static Component mode(TravelMode mode) {
        return Component.translatable("hud.voxymapaddon.route.mode." + mode.key());
    }
}
