package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Options;

/**
 * Keeps clouds off while the map is showing without writing that to {@code options.txt}: around
 * each options save the player's own cloud setting is put back.
 */
public final class MapRenderSettingsGuard {
    /** The player's cloud setting while the map holds clouds off; null when not engaged. */
    private static CloudStatus playerClouds;

    private MapRenderSettingsGuard() {
    }

    /** Turns clouds off for the map and remembers the player's setting. */
    public static void engage(Options options) {
        // Engaging twice keeps the first remembered value, not the OFF set by the map.
        if (playerClouds == null) {
            playerClouds = options.cloudStatus().get();
        }
        options.cloudStatus().set(CloudStatus.OFF);
    }

    /** Gives the player's cloud setting back. */
    public static void release(Options options) {
        if (playerClouds != null) {
            options.cloudStatus().set(playerClouds);
            playerClouds = null;
        }
    }

    /** Before a save: the player's setting goes back in, so it is the one written. */
    public static void beforeOptionsSave(Options options) {
        if (playerClouds != null) {
            options.cloudStatus().set(playerClouds);
        }
    }

    /** After a save: clouds are off again while the map still shows. */
    public static void afterOptionsSave(Options options) {
        if (playerClouds != null) {
            options.cloudStatus().set(CloudStatus.OFF);
        }
    }
}
