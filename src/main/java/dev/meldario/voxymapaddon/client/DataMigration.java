package dev.meldario.voxymapaddon.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Carries an installed old VoxyMap across the rename: settings files ({@code voxymap.*}, {@code voxymap-*}) are copied to
 * their {@code voxymapaddon} twins, and the old voxymap/ data folder is renamed to voxymapaddon/ unless the old VoxyMap
 * is still loaded. Existing targets are never overwritten.
 */
public final class DataMigration {
    private static final String OLD = "voxymap";
    private static final String NEW = "voxymapaddon";

    private DataMigration() {}

    /**
     * Unbinds the add-waypoint key once if it is still stored as key.keyboard.b. Gated by a marker file in the config
     * folder, so later rebinds are left alone.
     */
    public static void unbindOldWaypointKey(net.minecraft.client.Minecraft mc, net.minecraft.client.KeyMapping addWaypoint) {
        Path marker = FabricLoader.getInstance().getConfigDir().resolve("voxymapaddon-keys.migrated");
        if (Files.exists(marker)) return;
        if (addWaypoint.saveString().equals("key.keyboard.b")) {
            addWaypoint.setKey(com.mojang.blaze3d.platform.InputConstants.UNKNOWN);
            // Rebuilds the key lookup so the cleared binding takes effect immediately.
            net.minecraft.client.KeyMapping.resetMapping();
            mc.options.save();
            VoxyMapClient.LOGGER.info("[VoxyMap] Add-waypoint key B from the previous build unbound (now unbound by default)");
        }
        // The marker is written whether or not the key was B, so a user's later rebind to B
        // survives. If the write fails, the check simply runs again next launch.
        try { Files.writeString(marker, "1\n"); } catch (java.io.IOException ignored) {}
    }

    public static void run() {
        FabricLoader loader = FabricLoader.getInstance();
        Path config = loader.getConfigDir();

        List<Path> files;
        // If listing fails, no settings are copied, but the folder rename below still runs.
        try (Stream<Path> list = Files.list(config)) { files = list.toList(); }
        catch (IOException e) { files = List.of(); }

        for (Path p : files) {
            String name = p.getFileName().toString();
            // "voxymap" followed by a dot or dash, but not "voxymapaddon"
            boolean ours = name.startsWith(OLD) && !name.startsWith(NEW)
                    && (name.startsWith(OLD + ".") || name.startsWith(OLD + "-"));
            if (!ours || !Files.isRegularFile(p) || !(name.contains(".properties") || name.endsWith(".json"))) continue;
            // The old prefix is swapped for the new one, so "voxymap-waypoints.json" becomes
            // "voxymapaddon-waypoints.json".
            Path target = config.resolve(NEW + name.substring(OLD.length()));
            // Files.copy without options would throw on an existing target; skipping here keeps
            // newer settings and avoids a warning.
            if (Files.exists(target)) continue;
            try {
                Files.copy(p, target);
                VoxyMapClient.LOGGER.info("[VoxyMap Addon] Settings carried over: {} -> {}", name, target.getFileName());
            } catch (IOException e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap Addon] Could not carry over {}", name, e);
            }
        }

        Path game = loader.getGameDir();
        Path oldDir = game.resolve(OLD);
        Path newDir = game.resolve(NEW);
        // The folder is moved only while the old VoxyMap is absent, and never merged into an
        // existing voxymapaddon/.
        if (Files.isDirectory(oldDir) && !Files.exists(newDir) && !loader.isModLoaded("voxymap")) {
            try {
                Files.move(oldDir, newDir);
                VoxyMapClient.LOGGER.info("[VoxyMap Addon] Map data folder renamed: voxymap/ -> voxymapaddon/");
            } catch (IOException e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap Addon] Could not rename the map data folder", e);
            }
        }
    }
}
