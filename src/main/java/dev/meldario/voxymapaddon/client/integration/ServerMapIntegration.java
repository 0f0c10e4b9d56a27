package dev.meldario.voxymapaddon.client.integration;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Seam where the optional server map extension attaches itself.
 *
 * <p>The extension class is named in a marker resource and instantiated reflectively;
 * without that resource, or if loading fails, {@link #NONE} is used.
 */
public interface ServerMapIntegration {

    /** A territory polygon as (x, z) points with its centroid. */
    record Territory(String name, int color, List<double[]> outline, double centroidX, double centroidZ) {
    }

    /** A player position reported by the server. */
    record RemotePlayer(String name, double x, double y, double z, UUID uuid) {
    }

    /**
     * Every default applies here: absent, disconnected, empty lists, a null screen and no-op
     * toggles.
     */
    ServerMapIntegration NONE = new ServerMapIntegration() {
    };

    /** True when the extension is present. */
    default boolean present() {
        return false;
    }

    /** True while the extension is connected. */
    default boolean connected() {
        return false;
    }

    default boolean remotePlayersAvailable() {
        return false;
    }

    default boolean remotePlayersActive() {
        return false;
    }

    default boolean territoriesActive() {
        return false;
    }

    default boolean worldsAvailable() {
        return false;
    }

    default void tick(Minecraft minecraft) {
    }

    default void tickMap(Minecraft minecraft, String dimensionId, String voxyWorldId) {
    }

    /** Remote players in the given dimension, excluding those already known locally. */
    default List<RemotePlayer> remotePlayers(String dimensionId, Set<UUID> knownUuids, Set<String> knownNamesLower) {
        return List.of();
    }

    default List<Territory> territories(String voxyWorldId, String dimensionId) {
        return List.of();
    }

    /** The world browser screen, or null when the extension offers none. */
    default Screen worldsScreen(Minecraft minecraft, String dimensionId, double centerX, double centerZ,
            double blocksPerPixel) {
        // Callers must handle null before opening anything.
        return null;
    }

    default boolean playersSettingOn() {
        return false;
    }

    default void togglePlayersSetting() {
    }

    default boolean flagsSettingOn() {
        return false;
    }

    default void toggleFlagsSetting() {
    }

    default List<String> mapChoiceLabels() {
        return List.of();
    }

    /** Index into {@link #mapChoiceLabels} of the current choice. */
    default int mapChoiceIndex(String voxyWorldId) {
        // The default is 0 even though the default labels list is empty, so callers must check the
        // size before indexing.
        return 0;
    }

    default void cycleMapChoice(String voxyWorldId) {
    }

    /** Settings key prefixes owned by the extension. */
    default List<String> settingsKeyPrefixes() {
        return List.of();
    }

    /**
     * The Holder class defers loading until the first get(). Class initialization makes that load
     * run once, even with concurrent callers.
     */
    static ServerMapIntegration get() {
        return Holder.INSTANCE;
    }

    final class Holder {
        static final ServerMapIntegration INSTANCE = load();

        private Holder() {
        }

        private static ServerMapIntegration load() {
            try (InputStream in = ServerMapIntegration.class.getResourceAsStream(
                    "/META-INF/voxymapaddon/extension.txt")) {
                if (in == null) {
                    return NONE;
                }
                // Trimming drops the trailing newline or spaces in the marker file.
                String className = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // Passing true runs the extension's static initializers here, using this
                // interface's class loader.
                Class<?> type = Class.forName(className, true, ServerMapIntegration.class.getClassLoader());
                ServerMapIntegration loaded =
                        (ServerMapIntegration) type.getDeclaredConstructor().newInstance();
                VoxyMapClient.LOGGER.info("[VoxyMap] Server map extension loaded.");
                return loaded;
            } catch (Throwable exception) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Server map integration failed to start; it stays off.", exception);
                return NONE;
            }
        }
    }
}
