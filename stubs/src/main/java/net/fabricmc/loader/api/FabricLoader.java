// Stand-in for net.fabricmc.loader.api.FabricLoader: game/config folders and the present mods, from run settings.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Run settings (system properties, read on each call so a run can change them):
 * {@code voxymap.gameDir} the game folder (default: the working directory);
 * {@code fabric.mods} the ids of the other mods present, comma-separated (e.g. {@code voxy,bobby}).
 */
public final class FabricLoader {
    public static final String GAME_DIR_PROPERTY = "voxymap.gameDir";
    public static final String MODS_PROPERTY = "fabric.mods";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "")).toAbsolutePath().normalize();
    }

    /** {@code <game>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the config folder " + dir, e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        String mods = System.getProperty(MODS_PROPERTY, "");
        return Arrays.stream(mods.split(",")).map(String::trim).anyMatch(id::equals);
    }
}
