/*
 * Keeps per-waypoint display choices and custom symbols in two concurrent maps, filled lazily from
 * a properties file (or its backup) on first access and rewritten whole through
 * AtomicPropertiesWriter whenever a setter or forget call really changes something. Only values
 * that differ from the defaults (EVERYWHERE display, no symbol) are stored, so the file holds just
 * the deviations. Every public entry point calls load() first, so callers need no setup order;
 * preload() only triggers that read earlier.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

public final class WaypointPrefs {
    public static final int MAX_SYMBOL_LENGTH = 2;
    /**
     * Matched anywhere in a key, so "display.temp-x" and "symbol.temp-x" both hit it: the key
     * prefix's dot plus a temporary id's "temp-" start.
     */
    private static final String TEMPORARY_ID_PREFIX = ".temp-";
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("voxymapaddon-waypoint-prefs.properties");
    private static final Path BACKUP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
    private static final Path TEMP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
    /**
     * Read only on load; save writes display. and symbol. keys alone, so the first save after
     * loading an old file converts these entries.
     */
    private static final String LEGACY_HIDDEN_PREFIX = "hidden.";
    private static final String DISPLAY_PREFIX = "display.";
    private static final String SYMBOL_PREFIX = "symbol.";
    /**
     * Never holds EVERYWHERE: setDisplay removes instead of storing it and load skips it, so a
     * missing entry means EVERYWHERE.
     */
    private static final Map<String, WaypointDisplay> DISPLAYS = new ConcurrentHashMap<>();
    private static final Map<String, String> SYMBOLS = new ConcurrentHashMap<>();
    private static volatile boolean loaded;
    private static volatile int version;

    private WaypointPrefs() {
    }

    public static WaypointDisplay display(String waypointId) {
        load();
        // A null id, or one with no entry, shows everywhere.
        return waypointId == null
                ? WaypointDisplay.EVERYWHERE
                : DISPLAYS.getOrDefault(waypointId, WaypointDisplay.EVERYWHERE);
    }

    public static boolean shownOn(String waypointId, WaypointDisplay.Surface surface) {
        return display(waypointId).shows(surface);
    }

    public static boolean hidden(String waypointId) {
        return display(waypointId) == WaypointDisplay.HIDDEN;
    }

    public static void setDisplay(String waypointId, WaypointDisplay display) {
        load();
        if (waypointId == null) return;
        WaypointDisplay target = display == null ? WaypointDisplay.EVERYWHERE : display;
        // The returned previous value decides the write. Setting HIDDEN on an id with no entry:
        // put returns null, read as EVERYWHERE, which differs, so it saves; setting EVERYWHERE on
        // such an id removes nothing and skips the write.
        WaypointDisplay previous = target == WaypointDisplay.EVERYWHERE
                ? DISPLAYS.remove(waypointId)
                : DISPLAYS.put(waypointId, target);
        if ((previous == null ? WaypointDisplay.EVERYWHERE : previous) != target) save();
    }

    /** The user's custom symbol for a waypoint, or null when none is set. */
    public static String customSymbol(String waypointId) {
        load();
        return waypointId == null ? null : SYMBOLS.get(waypointId);
    }

    /** A custom symbol wins over the initial derived from the waypoint's name. */
    public static String symbol(String waypointId, String name) {
        String custom = customSymbol(waypointId);
        return custom != null ? custom : WaypointText.initial(name);
    }

    public static void setSymbol(String waypointId, String symbol) {
        load();
        if (waypointId == null) return;
        // A symbol that cleans to null clears the custom symbol, so symbol() falls back to the
        // name's initial.
        String cleaned = WaypointText.cleanSymbol(symbol);
        String previous = cleaned == null
                ? SYMBOLS.remove(waypointId)
                : SYMBOLS.put(waypointId, cleaned);
        if (!Objects.equals(previous, cleaned)) save();
    }

    /** Applies a batch of symbols with one merge and at most one disk write. */
    public static void setSymbols(Map<String, String> symbols) {
        load();
        boolean changed = false;
        for (Map.Entry<String, String> e : symbols.entrySet()) {
            String cleaned = WaypointText.cleanSymbol(e.getValue());
            // Unlike setSymbol, a null or uncleanable value is skipped rather than clearing an
            // existing symbol, so a batch only adds or replaces.
            if (e.getKey() == null || cleaned == null) continue;
            // put returns the old symbol; equal values leave changed false and avoid a write.
            if (!cleaned.equals(SYMBOLS.put(e.getKey(), cleaned))) changed = true;
        }
        if (changed) save();
    }

    public static void forgetAll(Collection<String> waypointIds) {
        load();
        boolean changed = false;
        for (String waypointId : waypointIds) {
            // Both maps are cleared for each id; the flag only decides whether one save follows
            // the whole batch.
            changed |= DISPLAYS.remove(waypointId) != null;
            changed |= SYMBOLS.remove(waypointId) != null;
        }
        if (changed) save();
    }

    public static void forget(String waypointId) {
        load();
        if (waypointId == null) return;
        boolean changed = DISPLAYS.remove(waypointId) != null;
        changed |= SYMBOLS.remove(waypointId) != null;
        if (changed) save();
    }

    private static void load() {
        if (loaded) return;
        // loaded is set only after the maps are filled, so a thread that sees it true never reads
        // half-loaded maps; threads arriving meanwhile wait on the lock.
        synchronized (WaypointPrefs.class) {
            if (loaded) return;
            // A primary file that looks truncated is not trusted; a missing or unreadable primary
            // also falls through to the backup.
            Properties properties = AtomicPropertiesWriter.looksTruncated(CONFIG_PATH) ? null : read(CONFIG_PATH);
            if (properties == null) properties = read(BACKUP_PATH);
            if (properties != null) {
                for (String key : properties.stringPropertyNames()) {
                    String value = properties.getProperty(key);
                    // Preferences of temporary waypoints are never restored.
                    if (key.contains(TEMPORARY_ID_PREFIX)) continue;
                    if (key.startsWith(LEGACY_HIDDEN_PREFIX) && "true".equals(value)) {
                        // putIfAbsent lets an explicit display. entry for the same id win,
                        // whichever key the iteration reaches first.
                        DISPLAYS.putIfAbsent(key.substring(LEGACY_HIDDEN_PREFIX.length()), WaypointDisplay.HIDDEN);
                    } else if (key.startsWith(DISPLAY_PREFIX)) {
                        WaypointDisplay display = WaypointDisplay.parse(value);
                        // Unparseable and EVERYWHERE values are dropped to keep the map free of
                        // defaults.
                        if (display != null && display != WaypointDisplay.EVERYWHERE) {
                            DISPLAYS.put(key.substring(DISPLAY_PREFIX.length()), display);
                        }
                    } else if (key.startsWith(SYMBOL_PREFIX)) {
                        String symbol = WaypointText.cleanSymbol(value);
                        if (symbol != null) SYMBOLS.put(key.substring(SYMBOL_PREFIX.length()), symbol);
                    }
                }
            }
            loaded = true;
        }
    }

    /** Loads the saved display settings and symbols ahead of first use. */
    public static void preload() { load(); }

    /** Bumped on every save of the preferences. */
    public static int version() { return version; }

    private static void save() {
        // Bumped before writing, so version() moves even when the write itself fails.
        version++;
        Properties properties = new Properties();
        DISPLAYS.forEach((id, display) -> properties.setProperty(DISPLAY_PREFIX + id, display.key()));
        SYMBOLS.forEach((id, symbol) -> properties.setProperty(SYMBOL_PREFIX + id, symbol));
        AtomicPropertiesWriter.save(CONFIG_PATH, BACKUP_PATH, TEMP_PATH, properties,
                "VoxyMap waypoint display settings");
    }

    private static Properties read(Path path) {
        if (!Files.exists(path)) return null;
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IllegalArgumentException | IOException exception) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read waypoint display settings from {}", path, exception);
            return null;
        }
    }
}
