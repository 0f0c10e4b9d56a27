package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Address and password of the optional self-hosted sync server, per Voxy world id. The address is
 * also the base URL of the map-share relay. Without a password the world's sync is read-only.
 */
public final class WaypointSyncSettings {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("voxymapaddon-waypoint-sync.properties");
    private static final Path BACKUP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
    private static final Path TEMP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
    private static final String ADDRESS_PREFIX = "address.";
    private static final String PASSWORD_PREFIX = "password.";
    private static final Map<String, String> ADDRESSES = new ConcurrentHashMap<>();
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** Volatile for the double-checked load, as in {@link WaypointPrefs}. */
    private static volatile boolean loaded;

    private WaypointSyncSettings() {
    }

    /** The world's sync address, or null when none is set. */
    public static String address(String worldId) {
        load();
        return worldId == null ? null : ADDRESSES.get(worldId);
    }

    /** The world's password, sent as the write token, or null when none is set. */
    public static String password(String worldId) {
        load();
        return worldId == null ? null : PASSWORDS.get(worldId);
    }

    public static void setAddress(String worldId, String address) {
        set(ADDRESSES, worldId, address);
    }

    public static void setPassword(String worldId, String password) {
        set(PASSWORDS, worldId, password);
    }

    private static void set(Map<String, String> values, String worldId, String value) {
        load();
        if (worldId == null) return;
        // An empty value clears the setting, so "not set" can come back.
        String target = value == null || value.isEmpty() ? null : value;
        String previous = target == null ? values.remove(worldId) : values.put(worldId, target);
        if (!Objects.equals(previous, target)) save();
    }

    private static void load() {
        if (loaded) return;
        synchronized (WaypointSyncSettings.class) {
            if (loaded) return;
            // A truncated or unreadable primary falls back to the backup; if both fail, nothing is set.
            Properties properties = AtomicPropertiesWriter.looksTruncated(CONFIG_PATH) ? null : read(CONFIG_PATH);
            if (properties == null) properties = read(BACKUP_PATH);
            if (properties != null) {
                for (String key : properties.stringPropertyNames()) {
                    String value = properties.getProperty(key);
                    if (key.startsWith(ADDRESS_PREFIX)) {
                        ADDRESSES.put(key.substring(ADDRESS_PREFIX.length()), value);
                    } else if (key.startsWith(PASSWORD_PREFIX)) {
                        PASSWORDS.put(key.substring(PASSWORD_PREFIX.length()), value);
                    }
                }
            }
            loaded = true;
        }
    }

    private static void save() {
        // The password is kept in plain text, as the settings prompt shows it.
        Properties properties = new Properties();
        ADDRESSES.forEach((world, address) -> properties.setProperty(ADDRESS_PREFIX + world, address));
        PASSWORDS.forEach((world, password) -> properties.setProperty(PASSWORD_PREFIX + world, password));
        AtomicPropertiesWriter.save(CONFIG_PATH, BACKUP_PATH, TEMP_PATH, properties, "VoxyMap waypoint sync");
    }

    private static Properties read(Path path) {
        if (!Files.exists(path)) return null;
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IllegalArgumentException | IOException exception) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read waypoint sync settings from {}", path, exception);
            return null;
        }
    }
}
