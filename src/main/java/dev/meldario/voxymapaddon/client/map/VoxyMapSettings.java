/*
 * Holds the client map settings as static state, loads them lazily from a properties file in the
 * Fabric config directory, and writes the whole set back after each change. Accessors call load()
 * before touching a field. Mutators change a field and call save(), and the terrain-related ones
 * then notify Map2dEngine. load() tries the primary file, then the backup, then built-in defaults,
 * and validates and clamps each value; save() rebuilds the file from scratch, so keys it does not
 * write are dropped. A reflective snapshot of the plain and EnumSet fields, taken during class
 * initialization, supplies the defaults for resetAll() and withDefaults(), while nested enums
 * define each setting's choices and the numbers attached to them.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Nothing here is instantiated. All settings live in static fields, and the reflection helpers
 * below read and write those fields by name.
 */
public final class VoxyMapSettings {

    private VoxyMapSettings() {}

    /**
     * Key prefix for per-world slime seeds. The text after the prefix must be a valid Voxy world
     * id, or load() skips the entry.
     */
    private static final String SLIME_SEED_PREFIX = "slimeSeed.";
    /**
     * Key prefix for nether links. The key suffix is the overworld id and the value is the nether
     * id, and both are checked with validWorldId.
     */
    private static final String NETHER_LINK_PREFIX = "netherLink.";
    /**
     * Matches exactly 32 lowercase hexadecimal characters, and matches() requires the whole string
     * to fit, so uppercase hex is rejected.
     */
    private static final Pattern VOXY_WORLD_ID = Pattern.compile("[0-9a-f]{32}");
    /**
     * Resolved once, when the class initializes, against the directory Fabric reports as its
     * config directory.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("voxymapaddon.properties");
    /**
     * Sibling of the main file with ".bak" appended to its name. load() reads it when the primary
     * file is missing, unreadable or judged truncated.
     */
    private static final Path BACKUP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
    /**
     * Temporary sibling path, passed to AtomicPropertiesWriter.save together with the main and
     * backup paths.
     */
    private static final Path TEMP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
    /**
     * Bounds and step for the camera speed. load() and changeCameraSpeed clamp to 0.25..4.0, and
     * setCameraSpeed also snaps to multiples of 0.25.
     */
    public static final double CAMERA_SPEED_MIN = 0.25;
    public static final double CAMERA_SPEED_MAX = 4.0;
    public static final double CAMERA_SPEED_STEP = 0.25;

    /**
     * Minimap scale in pixels per block, indexed by minimapZoom. The stored setting is the index,
     * not the scale.
     */
    public static final double[] MINIMAP_ZOOM_LEVELS = {0.5, 1.0, 2.0, 4.0};
    /**
     * An index into MINIMAP_ZOOM_LEVELS, so the default scale is 1.0 pixel per block.
     */
    private static final int DEFAULT_MINIMAP_ZOOM = 1;

    /**
     * Set by the first load() call. trackedField excludes it by name, so applying defaults never
     * clears it and never causes a second read from disk.
     */
    private static boolean loaded = false;

    private static boolean pauseSingleplayer = true;

    /**
     * Kept within CAMERA_SPEED_MIN..CAMERA_SPEED_MAX by load() and by both camera speed setters.
     */
    private static double cameraSpeedMultiplier = 1.0;

    /**
     * Raw key/value pairs for the server map integration. load() filters them by the integration's
     * key prefixes, and save() writes them back verbatim. The map is a ConcurrentHashMap, so it
     * cannot hold null keys or values.
     */
    private static final Map<String, String> integrationProps = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean waypointsEnabled = true;
    private static WaypointLabelMode waypointLabelMode = WaypointLabelMode.AIMING;
    private static boolean waypointBeams = true;
    private static WaypointDisplay newWaypointDisplay = WaypointDisplay.EVERYWHERE;
    private static WaypointIconShape waypointIconShape = WaypointIconShape.SQUARE;
    private static WaypointIconSize waypointIconSize = WaypointIconSize.MEDIUM;
    private static WaypointLabelStyle waypointLabelStyle = WaypointLabelStyle.BOX;
    private static WaypointLabelScale waypointLabelScale = WaypointLabelScale.NORMAL;
    private static boolean waypointDistanceShown = true;
    private static WaypointRange waypointRange = WaypointRange.UNLIMITED;
    private static boolean minimapEnabled = true;
    private static TimeOfDay timeOfDayMode = TimeOfDay.AUTO;
    private static MapWeather mapWeather = MapWeather.CLEAR;
    /**
     * The three EnumSet fields are final and are changed in place. applyState clears and refills
     * them rather than replacing them, so the same set instance lasts for the class's lifetime.
     */
    private static final java.util.EnumSet<RadarCategory> radarCategories = java.util.EnumSet.copyOf(RadarCategory.defaults());
    private static final java.util.EnumSet<MinimapInfoLine> infoLines =
            java.util.EnumSet.copyOf(MinimapInfoLine.defaults());
    private static final java.util.EnumSet<MapOverlay> mapOverlays =
            java.util.EnumSet.noneOf(MapOverlay.class);
    /**
     * Slime seed per Voxy world id. This map, hiddenPlayers, netherLinks and integrationProps are
     * not covered by the reflective snapshot, so resetAll() and withDefaults() leave their
     * contents as they are.
     */
    private static final java.util.Map<String, Long> slimeSeeds = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * UUIDs of players marked hidden. save() stores them as a sorted, comma-separated list.
     */
    private static final java.util.Set<java.util.UUID> hiddenPlayers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Maps an overworld id to a nether id. linkDimensions removes other entries with the same
     * nether id before adding a link; load() keeps whatever valid pairs the file holds.
     */
    private static final java.util.Map<String, String> netherLinks = new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean otherDimensionWaypoints = true;
    private static RadarIcons radarIcons = RadarIcons.HEADS;
    private static boolean minimapRotates = false;
    private static MinimapColors minimapColors = MinimapColors.TEXTURES;
    private static MinimapShape minimapShape = MinimapShape.SQUARE;
    private static MinimapSize minimapSize = MinimapSize.MEDIUM;
    private static MinimapCorner minimapCorner = MinimapCorner.TOP_LEFT;
    private static int minimapZoom = DEFAULT_MINIMAP_ZOOM;
    /**
     * Custom minimap position as fractions in 0..1, clamped wherever they are set.
     * setMinimapPosition pairs them with MinimapCorner.CUSTOM.
     */
    private static double minimapX = 0.0;
    private static double minimapY = 0.0;
    private static MinimapOpacity minimapOpacity = MinimapOpacity.FULL;
    private static boolean minimapNightShading = true;
    private static boolean minimapFollowsMap = true;
    private static boolean playerFocus = true;
    /**
     * Kept in FOCUS_SIZE_MIN..FOCUS_SIZE_MAX, which is 50..140, by load() and setFocusSize.
     */
    private static double focusSize = 120;
    private static CaveMode caveMode = CaveMode.AUTO;
    private static ScreenVisibility minimapScreenVisibility = ScreenVisibility.ALWAYS;
    private static boolean chunkGridEnabled = false;
    private static boolean smoothHorizon = true;
    private static boolean schematicsEnabled = true;
    private static boolean spatialGuiFlatMap = true;
    private static boolean windowMap3d = true;
    private static boolean deathPointsEnabled = true;
    private static boolean viewDirectionEnabled = true;
    private static ViewCones viewCones = ViewCones.ALL;
    private static UiDesign uiDesign = UiDesign.AELL;
    /**
     * Free-form lowercase names rather than enums. readName accepts any short, non-blank value,
     * and callers decide what the names mean.
     */
    private static String objectsSort = "nearest";
    private static String objectsFilter = "all";
    private static ScreenshotContent screenshotContent = ScreenshotContent.NO_INTERFACE;
    private static FogSuppression fogSuppression = FogSuppression.ALWAYS;
    private static TerrainSlopes terrainSlopes = TerrainSlopes.DEFAULT_3D;
    private static boolean terrainDepth = true;
    private static BiomeBlending biomeBlending = BiomeBlending.NORMAL;
    private static boolean waterTransparency = true;
    private static boolean stainedGlassDisplayed = true;
    private static boolean flowersDisplayed = true;
    private static boolean adjustHeightForShortBlocks = true;
    /**
     * Kept in 10..60 by load() and changeCaveModeDepth.
     */
    private static int caveModeDepth = 30;
    private static boolean mapLighting = true;
    private static boolean footstepsEnabled = true;
    private static FootstepFadeSpeed footstepFadeSpeed = FootstepFadeSpeed.NORMAL;
    private static boolean hoveredBiomeShown = true;
    private static boolean mapCoordinatesShown = true;
    private static boolean zoomButtonsShown = false;
    private static PlayerArrowMode playerArrowMode = PlayerArrowMode.ARROW;
    private static MarkerVisibility playerAvatarsMode = MarkerVisibility.ON_TAB;
    private static MarkerVisibility playerNamesMode = MarkerVisibility.ALWAYS;
    private static MobNamesMode mobNamesMode = MobNamesMode.OFF;
    private static Map3dEntities map3dEntities = Map3dEntities.ALL;
    private static MapElementScale mapUiScale = MapElementScale.SCALE_100;
    private static MapElementScale mapMarkerScale = MapElementScale.SCALE_100;
    private static MapHudPosition mapInfoPosition = MapHudPosition.TOP_LEFT;
    private static MapSidePosition mapToolsPosition = MapSidePosition.RIGHT;
    private static MapPlayerListMode mapPlayerListPosition = MapPlayerListMode.LEFT;
    private static MapCompassPosition mapCompassPosition = MapCompassPosition.UNDER_TOOLS;
    /**
     * Template stored as plain text, with the {x} {y} {z} tokens kept in the string. Both load()
     * and the setter pass it through TeleportCommand.normalize.
     */
    private static String serverTeleportCommand = "tppos {x} {y} {z}";

    // The reflective snapshot/apply layer covers every non-final static primitive, enum
    // or String field, plus the EnumSet fields; the fields are walked on each call.
    private static boolean trackedField(java.lang.reflect.Field f) {
        // Only static, non-synthetic fields qualify. loaded and DEFAULTS are excluded by name, so
        // applying a snapshot never touches the load flag or the defaults map.
        int m = f.getModifiers();
        if (!java.lang.reflect.Modifier.isStatic(m) || f.isSynthetic()
                || f.getName().equals("loaded") || f.getName().equals("DEFAULTS")) return false;
        // Final constants such as CAMERA_SPEED_MIN, the zoom array and the Map and Set collections
        // fail both tests below and are never snapshotted.
        Class<?> t = f.getType();
        boolean plain = !java.lang.reflect.Modifier.isFinal(m)
                && (t.isPrimitive() || t.isEnum() || t == String.class);
        // The EnumSet test ignores the final modifier, because those sets are updated in place. It
        // compares the declared field type exactly, so a field declared as a plain Set does not
        // match.
        return plain || t == java.util.EnumSet.class;
    }

    /**
     * Reads every tracked field into an insertion-ordered map keyed by field name. The declared
     * fields are walked fresh on each call.
     */
    private static Map<String, Object> snapshotState() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (java.lang.reflect.Field f : VoxyMapSettings.class.getDeclaredFields()) {
            if (!trackedField(f)) continue;
            try {
                // A field that cannot be read is left out silently. applyState then skips it
                // because its name is missing from the map.
                f.setAccessible(true);
                Object v = f.get(null);
                // EnumSets are copied, so later in-place edits to the live set cannot change the
                // snapshot.
                out.put(f.getName(), v instanceof java.util.EnumSet<?> set
                        ? java.util.EnumSet.copyOf(set) : v);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return out;
    }

    /**
     * Writes snapshot values back by field name. Tracked fields whose names are absent from the
     * map keep their current values.
     */
    private static void applyState(Map<String, Object> state) {
        for (java.lang.reflect.Field f : VoxyMapSettings.class.getDeclaredFields()) {
            if (!trackedField(f) || !state.containsKey(f.getName())) continue;
            try {
                f.setAccessible(true);
                Object v = state.get(f.getName());
                // EnumSet fields are final, so their contents are replaced instead of the field.
                // The source set is only read, which leaves the snapshot (including DEFAULTS)
                // intact for later use.
                if (v instanceof java.util.EnumSet<?> src) {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    java.util.EnumSet target = (java.util.EnumSet) f.get(null);
                    target.clear();
                    target.addAll(src);
                } else {
                    // Plain fields are assigned directly. Reflection failures are swallowed, so a
                    // field that cannot be set keeps its current value.
                    f.set(null, v);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
    }

    /** Runs {@code r} with all settings at their defaults, then restores the
     *  current values. */
    public static synchronized void withDefaults(Runnable r) {
        // The live values are snapshotted first, so the finally block can restore exactly them
        // even if r throws.
        Map<String, Object> current = snapshotState();
        // Only tracked fields switch to defaults; the slime, nether-link, hidden-player and
        // integration collections keep their contents while r runs. The method is synchronized on
        // the class like resetAll, so the two cannot interleave; the other accessors take no lock.
        applyState(DEFAULTS);
        try {
            r.run();
        } finally {
            applyState(current);
        }
    }

    /** Resets every setting to its default, persists, and notifies the map engine. */
    public static synchronized void resetAll() {
        // Restores the tracked fields to DEFAULTS. The untracked collections are kept and are
        // saved along with the reset values.
        applyState(DEFAULTS);
        // The file is rewritten from the reset values first, and the engine is notified only after
        // the write.
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    /**
     * Filled once by the static block below, holding each tracked field's initial value under its
     * name.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    /**
     * Bounds for focusSize. They are final, so they are not part of the snapshot even though they
     * are declared after DEFAULTS.
     */
    public static final double FOCUS_SIZE_MIN = 50.0;
    public static final double FOCUS_SIZE_MAX = 140.0;
    static {
        // Static initializers run in textual order, so this runs after every field above has its
        // declared value, and the snapshot records those declared defaults. A setting field
        // declared below this block would be captured before its own initializer ran.
        DEFAULTS.putAll(snapshotState());
    }

    /**
     * Reads the file at most once per class lifetime; later calls return immediately.
     */
    public static void load() {
        if (loaded) return;
        // The flag is set before any reading, so a nested call to load() during loading returns at
        // once instead of recursing. A failure part-way through is also never retried.
        loaded = true;

        // A primary file that AtomicPropertiesWriter judges truncated is skipped without parsing.
        // readProperties also returns null for a missing or unreadable file.
        Properties properties = AtomicPropertiesWriter.looksTruncated(CONFIG_PATH)
                ? null : readProperties(CONFIG_PATH);
        if (properties == null) {
            // Either failure falls through to the backup copy. The warning is logged only when the
            // backup actually supplies the values.
            properties = readProperties(BACKUP_PATH);
            if (properties != null) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Loaded settings from backup after the primary file failed.");
            }
        }
        // With neither file usable, an empty Properties object makes every read below return its
        // fallback.
        if (properties == null) properties = new Properties();
        // Fallbacks that name the field itself use the field's current value. On the first load
        // this is the declared default.
        pauseSingleplayer = readBoolean(properties.getProperty("pauseSingleplayer"), pauseSingleplayer);
        // For example, a stored 9.0 is clamped to 4.0, and an unparsable or non-finite value keeps
        // 1.0.
        cameraSpeedMultiplier = clamp(readDouble(
                        properties.getProperty("cameraSpeedMultiplier"), cameraSpeedMultiplier),
                CAMERA_SPEED_MIN, CAMERA_SPEED_MAX);
        // Only keys that start with a prefix reported by the server map integration are kept.
        // Other unknown keys are not retained and vanish from the file on the next save().
        integrationProps.clear();
        java.util.List<String> integrationPrefixes =
                dev.meldario.voxymapaddon.client.integration.ServerMapIntegration.get().settingsKeyPrefixes();
        for (String key : properties.stringPropertyNames()) {
            for (String prefix : integrationPrefixes) {
                if (key.startsWith(prefix)) {
                    integrationProps.put(key, properties.getProperty(key));
                    // Scanning stops at the first matching prefix, so each key is copied only
                    // once.
                    break;
                }
            }
        }
        waypointsEnabled = readBoolean(properties.getProperty("waypointsEnabled"), waypointsEnabled);
        // Enum values are stored as lowercase names. parseEnum accepts any case and returns the
        // given default when the name is missing or unknown.
        waypointLabelMode = parseEnum(WaypointLabelMode.class,
                properties.getProperty("waypointLabelMode"), WaypointLabelMode.AIMING);
        waypointBeams = readBoolean(properties.getProperty("waypointBeams"), waypointBeams);
        newWaypointDisplay = parseEnum(WaypointDisplay.class,
                properties.getProperty("newWaypointDisplay"), WaypointDisplay.EVERYWHERE);
        waypointIconShape = parseEnum(WaypointIconShape.class,
                properties.getProperty("waypointIconShape"), WaypointIconShape.SQUARE);
        waypointIconSize = parseEnum(WaypointIconSize.class,
                properties.getProperty("waypointIconSize"), WaypointIconSize.MEDIUM);
        waypointLabelStyle = parseEnum(WaypointLabelStyle.class,
                properties.getProperty("waypointLabelStyle"), WaypointLabelStyle.BOX);
        waypointLabelScale = parseEnum(WaypointLabelScale.class,
                properties.getProperty("waypointLabelScale"), WaypointLabelScale.NORMAL);
        waypointDistanceShown = readBoolean(properties.getProperty("waypointDistanceShown"), waypointDistanceShown);
        waypointRange = parseEnum(WaypointRange.class,
                properties.getProperty("waypointRange"), WaypointRange.UNLIMITED);
        minimapEnabled = readBoolean(properties.getProperty("minimapEnabled"), minimapEnabled);
        // TimeOfDay.parse returns AUTO for a missing or unknown name.
        timeOfDayMode = TimeOfDay.parse(properties.getProperty("timeOfDayMode"));
        mapWeather = parseEnum(MapWeather.class,
                properties.getProperty("mapWeather"), MapWeather.CLEAR);
        // The radar set is cleared and refilled in place. Its fallback for EnumFlags.parse comes
        // from the legacy mobsEnabled key: "false" removes the mob categories from the defaults,
        // and anything else keeps all the defaults.
        radarCategories.clear();
        radarCategories.addAll(EnumFlags.parse(RadarCategory.class,
                properties.getProperty("radarCategories"),
                legacyRadarCategories(properties.getProperty("mobsEnabled"))));
        mapOverlays.clear();
        mapOverlays.addAll(EnumFlags.parse(MapOverlay.class,
                properties.getProperty("mapOverlays"), java.util.EnumSet.noneOf(MapOverlay.class)));
        radarIcons = parseEnum(RadarIcons.class, properties.getProperty("radarIcons"), RadarIcons.HEADS);
        otherDimensionWaypoints = readBoolean(properties.getProperty("otherDimensionWaypoints"),
                otherDimensionWaypoints);
        // Links are rebuilt from the netherLink.* keys. An entry is kept only when both the key
        // suffix and the value are valid world ids.
        netherLinks.clear();
        for (String netherKey : properties.stringPropertyNames()) {
            if (netherKey.startsWith(NETHER_LINK_PREFIX)) {
                String overworldId = netherKey.substring(NETHER_LINK_PREFIX.length());
                // The value is trimmed before validation, but the key suffix is used exactly as it
                // stands.
                String netherId = properties.getProperty(netherKey).trim();
                if (validWorldId(overworldId) && validWorldId(netherId)) {
                    netherLinks.put(overworldId, netherId);
                }
            }
        }
        hiddenPlayers.clear();
        // The default empty string splits into one blank entry, which is skipped. Malformed UUIDs
        // are dropped one at a time, so one bad entry does not discard the rest of the list.
        for (String id : properties.getProperty("hiddenPlayers", "").split(",")) {
            try { if (!id.isBlank()) hiddenPlayers.add(java.util.UUID.fromString(id.trim())); }
            catch (IllegalArgumentException ignored) {}
        }
        slimeSeeds.clear();
        for (String slimeKey : properties.stringPropertyNames()) {
            if (slimeKey.startsWith(SLIME_SEED_PREFIX)) {
                String worldId = slimeKey.substring(SLIME_SEED_PREFIX.length());
                try {
                    if (validWorldId(worldId)) {
                        // Surrounding spaces in the value are trimmed before parsing. A
                        // non-numeric value or an invalid world id skips only that entry.
                        slimeSeeds.put(worldId, Long.parseLong(properties.getProperty(slimeKey).trim()));
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        // Info lines are refilled in place, with MinimapInfoLine.defaults() passed to
        // EnumFlags.parse as the fallback.
        infoLines.clear();
        infoLines.addAll(EnumFlags.parse(MinimapInfoLine.class, properties.getProperty("minimapInfoLines"),
                MinimapInfoLine.defaults()));
        minimapRotates = readBoolean(properties.getProperty("minimapRotates"), minimapRotates);
        minimapColors = parseEnum(MinimapColors.class,
                properties.getProperty("minimapColors"), MinimapColors.TEXTURES);
        minimapShape = parseEnum(MinimapShape.class,
                properties.getProperty("minimapShape"), MinimapShape.SQUARE);
        minimapSize = parseEnum(MinimapSize.class,
                properties.getProperty("minimapSize"), MinimapSize.MEDIUM);
        minimapCorner = parseEnum(MinimapCorner.class,
                properties.getProperty("minimapCorner"), MinimapCorner.TOP_LEFT);
        // The value is parsed as a double, truncated to an int, then clamped to a valid index. For
        // example, "2.7" becomes 2 (2.0 pixels per block), "-3" becomes 0, and "9" becomes 3.
        minimapZoom = clampZoomIndex((int) readDouble(properties.getProperty("minimapZoom"), DEFAULT_MINIMAP_ZOOM));
        // Stored fractions outside 0..1 move to the nearest edge; for example, 1.3 becomes 1.0.
        minimapX = clamp(readDouble(properties.getProperty("minimapX"), minimapX), 0, 1);
        minimapY = clamp(readDouble(properties.getProperty("minimapY"), minimapY), 0, 1);
        minimapOpacity = parseEnum(MinimapOpacity.class,
                properties.getProperty("minimapOpacity"), MinimapOpacity.FULL);
        minimapNightShading = readBoolean(properties.getProperty("minimapNightShading"), minimapNightShading);
        minimapFollowsMap = readBoolean(properties.getProperty("minimapFollowsMap"), minimapFollowsMap);
        playerFocus = readBoolean(properties.getProperty("playerFocus"), playerFocus);
        // A stored 100.6 stays unrounded in memory, and save() writes it back as "101".
        focusSize = clamp(readDouble(properties.getProperty("focusSize"), focusSize), FOCUS_SIZE_MIN, FOCUS_SIZE_MAX);
        caveMode = parseEnum(CaveMode.class,
                properties.getProperty("caveMode"), CaveMode.AUTO);
        minimapScreenVisibility = parseEnum(ScreenVisibility.class,
                properties.getProperty("minimapScreenVisibility"), ScreenVisibility.ALWAYS);
        chunkGridEnabled = readBoolean(properties.getProperty("chunkGridEnabled"), chunkGridEnabled);
        smoothHorizon = readBoolean(properties.getProperty("smoothHorizon"), smoothHorizon);
        schematicsEnabled = readBoolean(properties.getProperty("schematicsEnabled"), schematicsEnabled);
        spatialGuiFlatMap = readBoolean(properties.getProperty("spatialGuiFlatMap"), spatialGuiFlatMap);
        windowMap3d = readBoolean(properties.getProperty("windowMap3d"), windowMap3d);
        deathPointsEnabled = readBoolean(properties.getProperty("deathPointsEnabled"), deathPointsEnabled);
        viewDirectionEnabled = readBoolean(properties.getProperty("viewDirectionEnabled"), viewDirectionEnabled);
        // viewDirectionEnabled must be read first, because this legacy switch picks the fallback.
        // An old config with it false migrates to OTHERS, and one with it true or absent migrates
        // to ALL.
        viewCones = parseEnum(ViewCones.class, properties.getProperty("viewCones"),
                viewDirectionEnabled ? ViewCones.ALL : ViewCones.OTHERS);
        // Both names go through readName, so a blank or over-long stored value falls back to
        // "nearest" and "all".
        objectsSort = readName(properties.getProperty("objectsSort"), "nearest");
        objectsFilter = readName(properties.getProperty("objectsFilter"), "all");
        uiDesign = parseEnum(UiDesign.class, properties.getProperty("uiDesign"), UiDesign.AELL);
        // ScreenshotContent.parse returns NO_INTERFACE for a missing or unknown name.
        screenshotContent = ScreenshotContent.parse(properties.getProperty("screenshotContent"));
        // Both the new mode key and the legacy boolean are read, but save() writes back only
        // fogSuppressionMode, so the legacy key disappears after the next save. The same holds for
        // mobsEnabled above.
        fogSuppression = FogSuppression.parse(properties.getProperty("fogSuppressionMode"),
                properties.getProperty("fogSuppressionEnabled"));
        terrainSlopes = parseEnum(TerrainSlopes.class,
                properties.getProperty("terrainSlopes"), TerrainSlopes.DEFAULT_3D);
        terrainDepth = readBoolean(properties.getProperty("terrainDepth"), terrainDepth);
        biomeBlending = parseEnum(BiomeBlending.class,
                properties.getProperty("biomeBlending"), BiomeBlending.NORMAL);
        waterTransparency = readBoolean(properties.getProperty("waterTransparency"), waterTransparency);
        stainedGlassDisplayed = readBoolean(properties.getProperty("stainedGlassDisplayed"), stainedGlassDisplayed);
        flowersDisplayed = readBoolean(properties.getProperty("flowersDisplayed"), flowersDisplayed);
        adjustHeightForShortBlocks = readBoolean(properties.getProperty("adjustHeightForShortBlocks"), adjustHeightForShortBlocks);
        // The value is clamped to 10..60, then truncated; for example, "45.9" becomes 45 and "5"
        // becomes 10.
        caveModeDepth = (int) clamp(readDouble(properties.getProperty("caveModeDepth"), caveModeDepth), 10, 60);
        mapLighting = readBoolean(properties.getProperty("mapLighting"), mapLighting);
        footstepsEnabled = readBoolean(properties.getProperty("footstepsEnabled"), footstepsEnabled);
        footstepFadeSpeed = parseEnum(FootstepFadeSpeed.class,
                properties.getProperty("footstepFadeSpeed"), FootstepFadeSpeed.NORMAL);
        hoveredBiomeShown = readBoolean(properties.getProperty("hoveredBiomeShown"), hoveredBiomeShown);
        mapCoordinatesShown = readBoolean(properties.getProperty("mapCoordinatesShown"), mapCoordinatesShown);
        zoomButtonsShown = readBoolean(properties.getProperty("zoomButtonsShown"), zoomButtonsShown);
        playerArrowMode = parseEnum(PlayerArrowMode.class,
                properties.getProperty("playerArrowMode"), PlayerArrowMode.ARROW);
        playerAvatarsMode = parseEnum(MarkerVisibility.class,
                properties.getProperty("playerAvatarsMode"), MarkerVisibility.ON_TAB);
        playerNamesMode = parseEnum(MarkerVisibility.class,
                properties.getProperty("playerNamesMode"), MarkerVisibility.ALWAYS);
        mobNamesMode = parseEnum(MobNamesMode.class,
                properties.getProperty("mobNamesMode"), MobNamesMode.OFF);
        map3dEntities = parseEnum(Map3dEntities.class,
                properties.getProperty("map3dEntities"), Map3dEntities.ALL);
        mapUiScale = parseEnum(MapElementScale.class,
                properties.getProperty("mapUiScale"), MapElementScale.SCALE_100);
        mapMarkerScale = parseEnum(MapElementScale.class,
                properties.getProperty("mapMarkerScale"), MapElementScale.SCALE_100);
        mapInfoPosition = parseEnum(MapHudPosition.class,
                properties.getProperty("mapInfoPosition"), MapHudPosition.TOP_LEFT);
        mapToolsPosition = parseEnum(MapSidePosition.class,
                properties.getProperty("mapToolsPosition"), MapSidePosition.RIGHT);
        mapPlayerListPosition = parseEnum(MapPlayerListMode.class,
                properties.getProperty("mapPlayerListPosition"), MapPlayerListMode.LEFT);
        mapCompassPosition = parseEnum(MapCompassPosition.class,
                properties.getProperty("mapCompassPosition"), MapCompassPosition.UNDER_TOOLS);
        // The built-in template is used when the key is absent, and the result is then normalized.
        serverTeleportCommand = TeleportCommand.normalize(
                properties.getProperty("serverTeleportCommand", "tppos {x} {y} {z}"));
    }

    /**
     * Serializes the complete current state into a fresh Properties object. Nothing from the
     * existing file is merged in.
     */
    public static void save() {
        Properties properties = new Properties();
        properties.setProperty("pauseSingleplayer", Boolean.toString(pauseSingleplayer));
        // Locale.ROOT keeps the decimal separator a dot, which readDouble needs when reading the
        // value back. Two decimals hold every 0.25 step exactly.
        properties.setProperty("cameraSpeedMultiplier",
                String.format(java.util.Locale.ROOT, "%.2f", cameraSpeedMultiplier));
        // Integration entries are written verbatim under their own keys.
        integrationProps.forEach(properties::setProperty);
        properties.setProperty("waypointsEnabled", Boolean.toString(waypointsEnabled));
        // Lowercase names round-trip through parseEnum, which uppercases with Locale.ROOT on the
        // way back in.
        properties.setProperty("waypointLabelMode", waypointLabelMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waypointBeams", Boolean.toString(waypointBeams));
        // This setting is written with the enum's key() rather than its lowercase name.
        properties.setProperty("newWaypointDisplay", newWaypointDisplay.key());
        properties.setProperty("waypointIconShape", waypointIconShape.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waypointIconSize", waypointIconSize.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waypointLabelStyle", waypointLabelStyle.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waypointLabelScale", waypointLabelScale.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waypointDistanceShown", Boolean.toString(waypointDistanceShown));
        properties.setProperty("waypointRange", waypointRange.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapEnabled", Boolean.toString(minimapEnabled));
        properties.setProperty("timeOfDayMode", timeOfDayMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapWeather", mapWeather.name().toLowerCase(java.util.Locale.ROOT));
        // The three flag sets are formatted by EnumFlags and read back in load() through
        // EnumFlags.parse.
        properties.setProperty("radarCategories", EnumFlags.format(radarCategories));
        properties.setProperty("minimapInfoLines", EnumFlags.format(infoLines));
        properties.setProperty("mapOverlays", EnumFlags.format(mapOverlays));
        properties.setProperty("radarIcons", radarIcons.name().toLowerCase(java.util.Locale.ROOT));
        // One slimeSeed.<worldId> entry is written per stored seed.
        slimeSeeds.forEach((worldId, seed) ->
                properties.setProperty(SLIME_SEED_PREFIX + worldId, Long.toString(seed)));
        // The key is omitted when the set is empty, which load() reads as the empty default.
        // Sorting makes the same set always produce the same line.
        if (!hiddenPlayers.isEmpty()) properties.setProperty("hiddenPlayers",
                String.join(",", hiddenPlayers.stream().map(java.util.UUID::toString).sorted().toList()));
        properties.setProperty("otherDimensionWaypoints", Boolean.toString(otherDimensionWaypoints));
        // One netherLink.<overworldId> entry is written per link, holding the nether id.
        netherLinks.forEach((overworldId, netherId) ->
                properties.setProperty(NETHER_LINK_PREFIX + overworldId, netherId));
        properties.setProperty("minimapRotates", Boolean.toString(minimapRotates));
        properties.setProperty("minimapColors", minimapColors.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapShape", minimapShape.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapSize", minimapSize.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapCorner", minimapCorner.name().toLowerCase(java.util.Locale.ROOT));
        // The zoom is stored as the index into MINIMAP_ZOOM_LEVELS, not as the scale itself.
        properties.setProperty("minimapZoom", Integer.toString(minimapZoom));
        // Four decimals are kept for the position fractions; for example, 0.333333 is written as
        // 0.3333.
        properties.setProperty("minimapX", String.format(java.util.Locale.ROOT, "%.4f", minimapX));
        properties.setProperty("minimapY", String.format(java.util.Locale.ROOT, "%.4f", minimapY));
        properties.setProperty("minimapOpacity", minimapOpacity.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapNightShading", Boolean.toString(minimapNightShading));
        properties.setProperty("minimapFollowsMap", Boolean.toString(minimapFollowsMap));
        properties.setProperty("playerFocus", Boolean.toString(playerFocus));
        properties.setProperty("focusSize", String.format(java.util.Locale.ROOT, "%.0f", focusSize));
        properties.setProperty("caveMode", caveMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("minimapScreenVisibility", minimapScreenVisibility.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("chunkGridEnabled", Boolean.toString(chunkGridEnabled));
        properties.setProperty("smoothHorizon", Boolean.toString(smoothHorizon));
        properties.setProperty("schematicsEnabled", Boolean.toString(schematicsEnabled));
        properties.setProperty("spatialGuiFlatMap", Boolean.toString(spatialGuiFlatMap));
        properties.setProperty("windowMap3d", Boolean.toString(windowMap3d));
        properties.setProperty("deathPointsEnabled", Boolean.toString(deathPointsEnabled));
        properties.setProperty("viewDirectionEnabled", Boolean.toString(viewDirectionEnabled));
        properties.setProperty("viewCones", viewCones.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("objectsSort", objectsSort);
        properties.setProperty("objectsFilter", objectsFilter);
        properties.setProperty("uiDesign", uiDesign.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("screenshotContent", screenshotContent.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("fogSuppressionMode", fogSuppression.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("terrainSlopes", terrainSlopes.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("terrainDepth", Boolean.toString(terrainDepth));
        properties.setProperty("biomeBlending", biomeBlending.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("waterTransparency", Boolean.toString(waterTransparency));
        properties.setProperty("stainedGlassDisplayed", Boolean.toString(stainedGlassDisplayed));
        properties.setProperty("flowersDisplayed", Boolean.toString(flowersDisplayed));
        properties.setProperty("adjustHeightForShortBlocks", Boolean.toString(adjustHeightForShortBlocks));
        properties.setProperty("caveModeDepth", Integer.toString(caveModeDepth));
        properties.setProperty("mapLighting", Boolean.toString(mapLighting));
        properties.setProperty("footstepsEnabled", Boolean.toString(footstepsEnabled));
        properties.setProperty("footstepFadeSpeed", footstepFadeSpeed.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("hoveredBiomeShown", Boolean.toString(hoveredBiomeShown));
        properties.setProperty("mapCoordinatesShown", Boolean.toString(mapCoordinatesShown));
        properties.setProperty("zoomButtonsShown", Boolean.toString(zoomButtonsShown));
        properties.setProperty("playerArrowMode", playerArrowMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("playerAvatarsMode", playerAvatarsMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("playerNamesMode", playerNamesMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mobNamesMode", mobNamesMode.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("map3dEntities", map3dEntities.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapUiScale", mapUiScale.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapMarkerScale", mapMarkerScale.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapInfoPosition", mapInfoPosition.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapToolsPosition", mapToolsPosition.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapPlayerListPosition", mapPlayerListPosition.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("mapCompassPosition", mapCompassPosition.name().toLowerCase(java.util.Locale.ROOT));
        properties.setProperty("serverTeleportCommand", serverTeleportCommand);

        AtomicPropertiesWriter.save(
                CONFIG_PATH, BACKUP_PATH, TEMP_PATH, properties, "VoxyMap client settings");
    }

    /**
     * Getters like this one start with load(), so the first read of a setting pulls in the file.
     */
    public static boolean pauseSingleplayer() {
        load();
        return pauseSingleplayer;
    }

    /**
     * Toggles flip the field and rewrite the whole file on each call, with no batching of changes.
     */
    public static void togglePauseSingleplayer() {
        load();
        pauseSingleplayer = !pauseSingleplayer;
        save();
    }

    public static double cameraSpeedMultiplier() {
        load();
        return cameraSpeedMultiplier;
    }

    /**
     * Adds delta without snapping to the step grid, clamps, and always saves. For example, 3.9 +
     * 0.25 clamps to 4.0.
     */
    public static void changeCameraSpeed(double delta) {
        load();
        cameraSpeedMultiplier = clamp(cameraSpeedMultiplier + delta,
                CAMERA_SPEED_MIN, CAMERA_SPEED_MAX);
        save();
    }

    /** Sets the camera speed directly, snapped to the step grid. */
    public static void setCameraSpeed(double multiplier) {
        load();
        // For example, 1.1 / 0.25 = 4.4, which rounds to 4 and gives 1.0; 0.1 rounds to 0 and is
        // clamped up to 0.25.
        double snapped = clamp(Math.round(multiplier / CAMERA_SPEED_STEP) * CAMERA_SPEED_STEP,
                CAMERA_SPEED_MIN, CAMERA_SPEED_MAX);
        // A value equal to the current one, within floating-point tolerance, skips the disk write.
        if (Math.abs(snapped - cameraSpeedMultiplier) < 1e-9) return;
        cameraSpeedMultiplier = snapped;
        save();
    }

    /** The raw integration setting stored under {@code key}, or {@code null}. */
    public static String integrationProperty(String key) {
        load();
        return integrationProps.get(key);
    }

    /** Stores (or, for a {@code null} value, removes) an integration setting. */
    public static void setIntegrationProperty(String key, String value) {
        load();
        // ConcurrentHashMap rejects null values, so a null value becomes a removal; key must not
        // be null on either path. Both paths return the previous value for the change check below.
        String old = value == null ? integrationProps.remove(key) : integrationProps.put(key, value);
        // Saves only on a real change. Storing the same string again, or removing an absent key,
        // writes nothing.
        if (!java.util.Objects.equals(old, value)) save();
    }

    /** A snapshot copy of all integration settings whose key starts with {@code prefix}. */
    public static java.util.Map<String, String> integrationProperties(String prefix) {
        load();
        // Builds a new HashMap, so callers can change the result without touching the stored
        // settings.
        java.util.Map<String, String> result = new java.util.HashMap<>();
        integrationProps.forEach((key, value) -> {
            if (key.startsWith(prefix)) result.put(key, value);
        });
        return result;
    }

    /** Removes, without saving, every integration setting whose key starts with
     *  {@code prefix} and whose value is {@code value}. */
    public static void removeIntegrationValues(String prefix, String value) {
        load();
        // Changes memory only, and value must not be null. The removal reaches the file on the
        // next save() triggered by any other setter.
        integrationProps.entrySet().removeIf(e -> e.getKey().startsWith(prefix)
                && value.equals(e.getValue()));
    }

    public static boolean waypointsEnabled() {
        load();
        return waypointsEnabled;
    }

    public static void toggleWaypointsVisible() {
        load();
        waypointsEnabled = !waypointsEnabled;
        save();
    }

    public static WaypointLabelMode waypointLabelMode() {
        load();
        return waypointLabelMode;
    }

    /**
     * next() advances one constant in declaration order and wraps; for example, ALWAYS goes back
     * to OFF.
     */
    public static void cycleWaypointLabelMode() {
        load();
        waypointLabelMode = next(waypointLabelMode);
        save();
    }

    public static boolean waypointBeams() {
        load();
        return waypointBeams;
    }

    public static void toggleWaypointBeams() {
        load();
        waypointBeams = !waypointBeams;
        save();
    }

    public static WaypointDisplay newWaypointDisplay() {
        load();
        return newWaypointDisplay;
    }

    /**
     * WaypointDisplay supplies its own next() instead of using the generic helper.
     */
    public static void cycleNewWaypointDisplay() {
        load();
        newWaypointDisplay = newWaypointDisplay.next();
        save();
    }

    public static WaypointIconShape waypointIconShape() {
        load();
        return waypointIconShape;
    }

    public static void cycleWaypointIconShape() {
        load();
        waypointIconShape = next(waypointIconShape);
        save();
    }

    public static WaypointIconSize waypointIconSize() {
        load();
        return waypointIconSize;
    }

    public static void cycleWaypointIconSize() {
        load();
        waypointIconSize = next(waypointIconSize);
        save();
    }

    public static WaypointLabelStyle waypointLabelStyle() {
        load();
        return waypointLabelStyle;
    }

    public static void cycleWaypointLabelStyle() {
        load();
        waypointLabelStyle = next(waypointLabelStyle);
        save();
    }

    public static WaypointLabelScale waypointLabelScale() {
        load();
        return waypointLabelScale;
    }

    public static void cycleWaypointLabelScale() {
        load();
        waypointLabelScale = next(waypointLabelScale);
        save();
    }

    public static boolean waypointDistanceShown() {
        load();
        return waypointDistanceShown;
    }

    public static void toggleWaypointDistanceShown() {
        load();
        waypointDistanceShown = !waypointDistanceShown;
        save();
    }

    public static WaypointRange waypointRange() {
        load();
        return waypointRange;
    }

    public static void cycleWaypointRange() {
        load();
        waypointRange = next(waypointRange);
        save();
    }

    public static boolean minimapEnabled() {
        load();
        return minimapEnabled;
    }

    public static void toggleMinimap() {
        load();
        minimapEnabled = !minimapEnabled;
        save();
    }

    public static TimeOfDay timeOfDayMode() {
        load();
        return timeOfDayMode;
    }

    public static void cycleTimeOfDayMode() {
        load();
        TimeOfDay[] values = TimeOfDay.values();
        // Steps one entry in declaration order and wraps from NIGHT back to AUTO.
        timeOfDayMode = values[(timeOfDayMode.ordinal() + 1) % values.length];
        save();
    }

    public static boolean mobsEnabled() {
        load();
        // Returns true as soon as one enabled category reports mob(). An empty set gives false.
        for (RadarCategory category : radarCategories) {
            if (category.mob()) return true;
        }
        return false;
    }

    public static boolean radarShows(RadarCategory category) {
        load();
        return radarCategories.contains(category);
    }

    public static java.util.Set<RadarCategory> radarCategories() {
        load();
        // Returns a copy, so callers cannot change the stored set; changes go through
        // toggleRadarCategory.
        return java.util.EnumSet.copyOf(radarCategories);
    }

    public static void toggleRadarCategory(RadarCategory category) {
        load();
        // remove returns false when the category was absent, and the category is then added, so
        // one call flips its membership.
        if (!radarCategories.remove(category)) radarCategories.add(category);
        save();
    }

    public static boolean overlayShown(MapOverlay overlay) {
        load();
        return mapOverlays.contains(overlay);
    }

    /** A copy of the persisted map overlay set. */
    public static java.util.Set<MapOverlay> mapOverlays() {
        load();
        // Both branches return a fresh EnumSet that is independent of the stored one.
        return mapOverlays.isEmpty()
                ? java.util.EnumSet.noneOf(MapOverlay.class)
                : java.util.EnumSet.copyOf(mapOverlays);
    }

    public static void toggleOverlay(MapOverlay overlay) {
        load();
        if (!mapOverlays.remove(overlay)) mapOverlays.add(overlay);
        save();
    }

    public static Long slimeSeed(String worldId) {
        load();
        // A null id returns null before reaching the ConcurrentHashMap, which rejects null keys.
        return worldId == null ? null : slimeSeeds.get(worldId);
    }

    public static void setSlimeSeed(String worldId, Long seed) {
        load();
        // Ids that are not 32 lowercase hex digits are ignored without saving. A null seed removes
        // the entry, and any valid call saves even when the value is unchanged.
        if (!validWorldId(worldId)) return;
        if (seed == null) slimeSeeds.remove(worldId);
        else slimeSeeds.put(worldId, seed);
        save();
    }

    public static boolean otherDimensionWaypoints() {
        load();
        return otherDimensionWaypoints;
    }

    public static void toggleOtherDimensionWaypoints() {
        load();
        otherDimensionWaypoints = !otherDimensionWaypoints;
        save();
    }

    public static String linkedNether(String overworldId) {
        load();
        // As with slime seeds, a null id short-circuits to null.
        return overworldId == null ? null : netherLinks.get(overworldId);
    }

    public static String linkedOverworld(String netherId) {
        load();
        if (netherId == null) return null;
        // Reverse lookup by scanning all links. Returns the first overworld id found holding this
        // nether id, or null if there is none.
        for (Map.Entry<String, String> link : netherLinks.entrySet()) {
            if (link.getValue().equals(netherId)) return link.getKey();
        }
        return null;
    }

    public static void linkDimensions(String overworldId, String netherId) {
        load();
        // Invalid ids, or a link that already exists exactly, return without saving.
        if (!validWorldId(overworldId) || !validWorldId(netherId)
                || netherId.equals(netherLinks.get(overworldId))) return;
        // Drops any other overworld linked to this nether id. Linking B to N after A→N leaves only
        // B→N, and put then replaces B's own earlier nether id.
        netherLinks.values().removeIf(netherId::equals);
        netherLinks.put(overworldId, netherId);
        save();
    }

    public static RadarIcons radarIcons() {
        load();
        return radarIcons;
    }

    public static void cycleRadarIcons() {
        load();
        radarIcons = next(radarIcons);
        save();
    }

    public static boolean infoLineShown(MinimapInfoLine line) {
        load();
        return infoLines.contains(line);
    }

    public static java.util.Set<MinimapInfoLine> infoLines() {
        load();
        return java.util.EnumSet.copyOf(infoLines);
    }

    public static void toggleInfoLine(MinimapInfoLine line) {
        load();
        if (!infoLines.remove(line)) infoLines.add(line);
        save();
    }

    /** Migrates the older boolean mob switch to the categorized radar settings. */
    private static java.util.Set<RadarCategory> legacyRadarCategories(String mobsEnabled) {
        // Starts from RadarCategory.defaults(). Only an explicit "false", in any case, removes the
        // mob categories; a missing or different value keeps all the defaults.
        java.util.Set<RadarCategory> categories = java.util.EnumSet.copyOf(RadarCategory.defaults());
        if ("false".equalsIgnoreCase(mobsEnabled)) categories.removeIf(RadarCategory::mob);
        return categories;
    }

    public static boolean minimapRotates() {
        load();
        return minimapRotates;
    }

    public static void toggleMinimapRotates() {
        load();
        minimapRotates = !minimapRotates;
        save();
    }

    public static MinimapColors minimapColors() {
        load();
        return minimapColors;
    }

    public static void cycleMinimapColors() {
        load();
        minimapColors = next(minimapColors);
        save();
        // Unlike the other minimap cycles, this one also notifies Map2dEngine after saving.
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static MinimapShape minimapShape() {
        load();
        return minimapShape;
    }

    public static void cycleMinimapShape() {
        load();
        minimapShape = next(minimapShape);
        save();
    }

    public static MinimapSize minimapSize() {
        load();
        return minimapSize;
    }

    public static void cycleMinimapSize() {
        load();
        minimapSize = next(minimapSize);
        save();
    }

    public static MinimapCorner minimapCorner() {
        load();
        return minimapCorner;
    }

    public static void cycleMinimapCorner() {
        load();
        minimapCorner = next(minimapCorner);
        save();
    }

    public static double minimapX() {
        load();
        return minimapX;
    }

    public static double minimapY() {
        load();
        return minimapY;
    }

    public static void setMinimapPosition(double x, double y, boolean persist) {
        load();
        // Both coordinates are clamped to 0..1, and the corner switches to CUSTOM. With persist
        // false, only memory changes until a later save().
        minimapX = clamp(x, 0, 1);
        minimapY = clamp(y, 0, 1);
        minimapCorner = MinimapCorner.CUSTOM;
        if (persist) save();
    }

    public static void resetMinimapPosition() {
        load();
        // Restores the default corner, zeroes the custom fractions, then saves.
        minimapCorner = MinimapCorner.TOP_LEFT;
        minimapX = 0;
        minimapY = 0;
        save();
    }

    public static MinimapOpacity minimapOpacity() {
        load();
        return minimapOpacity;
    }

    public static void cycleMinimapOpacity() {
        load();
        minimapOpacity = next(minimapOpacity);
        save();
    }

    public static boolean minimapNightShading() {
        load();
        return minimapNightShading;
    }

    public static void toggleMinimapNightShading() {
        load();
        minimapNightShading = !minimapNightShading;
        save();
    }

    public static boolean playerHidden(java.util.UUID uuid) {
        load();
        // A null UUID is never reported as hidden.
        return uuid != null && hiddenPlayers.contains(uuid);
    }

    public static void toggleHiddenPlayer(java.util.UUID uuid) {
        load();
        // A null UUID leaves the set unchanged but still triggers a save.
        if (uuid != null && !hiddenPlayers.remove(uuid)) hiddenPlayers.add(uuid);
        save();
    }

    public static boolean playerFocus() {
        load();
        return playerFocus;
    }

    public static void togglePlayerFocus() {
        load();
        playerFocus = !playerFocus;
        save();
    }

    /** Explicit on/off for player focus; saves only on change. */
    public static void setPlayerFocus(boolean on) {
        load();
        if (playerFocus == on) return;
        playerFocus = on;
        save();
    }

    /** Focus size, clamped to 50..140. */
    public static double focusSize() {
        load();
        return focusSize;
    }

    /**
     * Sets the focus size, rounded to a whole number; pass {@code save = false} to skip
     * the disk write.
     */
    public static void setFocusSize(double size, boolean save) {
        load();
        // Math.round gives a whole number before clamping; for example, 100.6 becomes 101 and 30
        // becomes 50. Passing save as false keeps the value in memory only.
        focusSize = clamp(Math.round(size), FOCUS_SIZE_MIN, FOCUS_SIZE_MAX);
        if (save) VoxyMapSettings.save();
    }

    public static boolean minimapFollowsMap() {
        load();
        return minimapFollowsMap;
    }

    public static void toggleMinimapFollowsMap() {
        load();
        minimapFollowsMap = !minimapFollowsMap;
        save();
    }

    public static CaveMode caveMode() {
        load();
        return caveMode;
    }

    public static void cycleCaveMode() {
        load();
        caveMode = next(caveMode);
        save();
    }

    public static ScreenVisibility minimapScreenVisibility() {
        load();
        return minimapScreenVisibility;
    }

    public static void cycleMinimapScreenVisibility() {
        load();
        minimapScreenVisibility = next(minimapScreenVisibility);
        save();
    }

    public static double minimapPixelsPerBlock() {
        load();
        // minimapZoom stays within the array bounds because load() and zoomMinimap clamp it and
        // cycleMinimapZoom wraps it with a modulo.
        return MINIMAP_ZOOM_LEVELS[minimapZoom];
    }

    public static void zoomMinimap(int steps) {
        load();
        // Zooming stops at the ends instead of wrapping, and nothing is saved when the index does
        // not move; for example, index 3 plus 1 stays 3.
        int zoom = clampZoomIndex(minimapZoom + steps);
        if (zoom == minimapZoom) return;
        minimapZoom = zoom;
        save();
    }

    public static void cycleMinimapZoom() {
        load();
        // Wraps from the last level back to the first: index 3 (4.0) goes to index 0 (0.5).
        minimapZoom = (minimapZoom + 1) % MINIMAP_ZOOM_LEVELS.length;
        save();
    }

    static int clampZoomIndex(int index) {
        // Package-visible clamp to 0..length-1, which is 0..3 with the four levels.
        return Math.max(0, Math.min(MINIMAP_ZOOM_LEVELS.length - 1, index));
    }

    private static <E extends Enum<E>> E next(E value) {
        // getDeclaringClass gives the enum type even for constants that have their own bodies, so
        // the constants can be fetched generically.
        E[] values = value.getDeclaringClass().getEnumConstants();
        // The modulo wraps the last constant back to the first.
        return values[(value.ordinal() + 1) % values.length];
    }

    static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        if (value == null) return fallback;
        try {
            // Names are trimmed and uppercased with Locale.ROOT, so "aiming" and " Aiming " both
            // parse the same way regardless of the user's locale. An unknown name returns
            // fallback.
            return Enum.valueOf(type, value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public static boolean chunkGridEnabled() {
        load();
        return chunkGridEnabled;
    }

    public static boolean smoothHorizon() {
        load();
        return smoothHorizon;
    }

    public static void toggleSmoothHorizon() {
        load();
        smoothHorizon = !smoothHorizon;
        save();
    }

    public static void toggleChunkGrid() {
        load();
        chunkGridEnabled = !chunkGridEnabled;
        save();
    }

    public static boolean schematicsEnabled() {
        load();
        return schematicsEnabled;
    }

    public static void toggleSchematics() {
        load();
        schematicsEnabled = !schematicsEnabled;
        save();
    }

    public static boolean spatialGuiFlatMap() {
        load();
        return spatialGuiFlatMap;
    }

    public static void toggleSpatialGuiFlatMap() {
        load();
        spatialGuiFlatMap = !spatialGuiFlatMap;
        save();
    }

    public static boolean windowMap3d() {
        load();
        return windowMap3d;
    }

    public static void toggleWindowMap3d() {
        load();
        windowMap3d = !windowMap3d;
        save();
    }

    public static boolean deathPointsEnabled() {
        load();
        return deathPointsEnabled;
    }

    public static void toggleDeathPoints() {
        load();
        deathPointsEnabled = !deathPointsEnabled;
        save();
    }

    public static boolean viewDirectionEnabled() {
        load();
        return viewDirectionEnabled;
    }

    public static void toggleViewDirection() {
        load();
        viewDirectionEnabled = !viewDirectionEnabled;
        save();
    }

    /** Which view-direction cones are drawn: self and/or others. Configs with only the
     *  legacy boolean migrate on load. */
    public static ViewCones viewCones() {
        load();
        return viewCones;
    }

    public static void cycleViewCones() {
        load();
        ViewCones[] values = ViewCones.values();
        // Cycles ALL, SELF, OTHERS, NONE, then back to ALL.
        viewCones = values[(viewCones.ordinal() + 1) % values.length];
        viewDirectionEnabled = viewCones.self(); // keep the legacy flag coherent
        save();
    }

    /**
     * Each mode carries two flags, one for the player's own cone and one for other players' cones.
     * cycleViewCones copies the self flag into viewDirectionEnabled.
     */
    public enum ViewCones {
        ALL("screen.voxymapaddon.settings.viewcones.all", true, true),
        SELF("screen.voxymapaddon.settings.viewcones.self", true, false),
        OTHERS("screen.voxymapaddon.settings.viewcones.others", false, true),
        NONE("screen.voxymapaddon.settings.viewcones.none", false, false);

        private final String translationKey;
        private final boolean self;
        private final boolean others;

        ViewCones(String translationKey, boolean self, boolean others) {
            this.translationKey = translationKey;
            this.self = self;
            this.others = others;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean self() {
            return self;
        }

        public boolean others() {
            return others;
        }
    }

    /** A persisted option-list name (sort/filter modes): non-blank, short, lowercased. */
    private static String readName(String value, String fallback) {
        // The 24-character limit is checked before trimming, so surrounding spaces count toward
        // it. For example, " Nearest " becomes "nearest".
        return value == null || value.isBlank() || value.length() > 24
                ? fallback : value.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** The objects screen's sort mode. */
    public static String objectsSort() {
        load();
        return objectsSort;
    }

    public static void setObjectsSort(String value) {
        load();
        // An unusable value resets to "nearest" rather than being rejected, and the file is saved
        // either way.
        objectsSort = readName(value, "nearest");
        save();
    }

    /** The objects screen's type filter. */
    public static String objectsFilter() {
        load();
        return objectsFilter;
    }

    public static void setObjectsFilter(String value) {
        load();
        objectsFilter = readName(value, "all");
        save();
    }

    /** The addon's visual design. */
    public static UiDesign uiDesign() {
        load();
        return uiDesign;
    }

    public static void setUiDesign(UiDesign value) {
        load();
        // A null value falls back to AELL.
        uiDesign = value == null ? UiDesign.AELL : value;
        save();
    }

    public static void cycleUiDesign() {
        load();
        UiDesign[] values = UiDesign.values();
        uiDesign = values[(uiDesign.ordinal() + 1) % values.length];
        save();
    }

    /**
     * Only two designs are declared, so cycleUiDesign alternates between them.
     */
    public enum UiDesign {
        AELL("screen.voxymapaddon.settings.uidesign.aell"),
        VANILLA("screen.voxymapaddon.settings.uidesign.vanilla");

        private final String translationKey;

        UiDesign(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** What a map screenshot captures. */
    public static ScreenshotContent screenshotContent() {
        load();
        return screenshotContent;
    }

    public static void cycleScreenshotContent() {
        load();
        ScreenshotContent[] values = ScreenshotContent.values();
        screenshotContent = values[(screenshotContent.ordinal() + 1) % values.length];
        save();
    }

    /** The fog suppression mode (configs with only the legacy boolean migrate on load;
     *  a disabled one becomes {@link FogSuppression#OFF}). */
    public static FogSuppression fogSuppressionMode() {
        load();
        return fogSuppression;
    }

    public static void cycleFogSuppression() {
        load();
        FogSuppression[] values = FogSuppression.values();
        // Cycles ALWAYS, NETHER_ONLY, OFF, then wraps.
        fogSuppression = values[(fogSuppression.ordinal() + 1) % values.length];
        save();
    }

    /**
     * Whether fog suppression applies right now, given the current dimension of the
     * client's level.
     */
    public static boolean fogSuppressionActive() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // A missing client or level counts as not being in the Nether. The check compares the
        // dimension identifier's text.
        boolean nether = minecraft != null && minecraft.level != null
                && "minecraft:the_nether".equals(minecraft.level.dimension().identifier().toString());
        // NETHER_ONLY depends on that comparison, while ALWAYS and OFF ignore it.
        return fogSuppressionMode().appliesIn(nether);
    }

    /** Steps the pinned map time {@code dir} entries along the enum, wrapping around. */
    public static void stepTimeOfDayMode(int dir) {
        load();
        TimeOfDay[] values = TimeOfDay.values();
        // floorMod keeps negative steps in range; from AUTO, a dir of -1 gives index 4, which is
        // NIGHT.
        timeOfDayMode = values[Math.floorMod(timeOfDayMode.ordinal() + dir, values.length)];
        save();
    }

    public static MapWeather mapWeather() {
        load();
        return mapWeather;
    }

    public static void stepMapWeather(int dir) {
        load();
        MapWeather[] values = MapWeather.values();
        // Weather wraps the same way; from AUTO, a dir of -1 gives index 3, which is THUNDER.
        mapWeather = values[Math.floorMod(mapWeather.ordinal() + dir, values.length)];
        save();
    }

    /** The weather override to apply: the fixed mode while the map camera is active,
     *  {@code null} otherwise or for {@link MapWeather#AUTO}. */
    public static MapWeather activeMapWeatherOverride() {
        // The camera check comes first, so outside the map camera the setting is not read and no
        // load is triggered.
        if (!VoxyMapCameraController.isActive()) return null;
        MapWeather mode = mapWeather();
        return mode == MapWeather.AUTO ? null : mode;
    }

    /**
     * Weather modes with their rain and thunder levels. {@link #AUTO} marks
     * "no forced weather".
     */
    public enum MapWeather {
        /**
         * activeMapWeatherOverride returns null for AUTO, so its -1 levels are not handed out as
         * an override by that method.
         */
        AUTO("screen.voxymapaddon.weather.auto", -1f, -1f),
        CLEAR("screen.voxymapaddon.weather.clear", 0f, 0f),
        RAIN("screen.voxymapaddon.weather.rain", 1f, 0f),
        THUNDER("screen.voxymapaddon.weather.thunder", 1f, 1f);

        private final String translationKey;
        private final float rain;
        private final float thunder;

        MapWeather(String translationKey, float rain, float thunder) {
            this.translationKey = translationKey;
            this.rain = rain;
            this.thunder = thunder;
        }

        public String translationKey() {
            return translationKey;
        }

        public float rain() {
            return rain;
        }

        public float thunder() {
            return thunder;
        }
    }

    /**
     * The fixed-time override to apply: the pinned {@link TimeOfDay} while the map
     * camera is active, {@code null} otherwise. {@link TimeOfDay#AUTO} is the
     * "no override" mode and also shows up as {@code null}.
     */
    public static TimeOfDay activeMapLightingOverride() {
        if (!VoxyMapCameraController.isActive()) return null;
        TimeOfDay mode = timeOfDayMode();
        return mode == TimeOfDay.AUTO ? null : mode;
    }

    private static double readDouble(String value, double fallback) {
        if (value == null) return fallback;
        try {
            // Double.parseDouble ignores surrounding whitespace. NaN and the infinities are
            // rejected here, so the clamps that follow only ever see finite numbers.
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean readBoolean(String value, boolean fallback) {
        // Matching is case-insensitive but untrimmed: "TRUE" gives true, while null, "yes" or
        // "true " return fallback.
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        return fallback;
    }

    private static Properties readProperties(Path path) {
        // The one-argument form always logs read failures.
        return readProperties(path, true);
    }

    /** A Voxy world id: 32 lowercase hex digits. */
    public static boolean validWorldId(String worldId) {
        // null is rejected before matching. An id with uppercase hex, or with 31 characters, also
        // fails.
        return worldId != null && VOXY_WORLD_ID.matcher(worldId).matches();
    }

    private static Properties readProperties(Path path, boolean logFailure) {
        // A missing file returns null without a warning, so load() moves on to the backup quietly.
        if (!Files.exists(path)) return null;
        Properties properties = new Properties();
        // The file is read as UTF-8 through a Reader, so non-ASCII values need no escape
        // sequences.
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            // Properties.load throws IllegalArgumentException on a malformed unicode escape. That
            // and I/O errors both give null, which lets the caller fall back.
            properties.load(reader);
            return properties;
        } catch (IllegalArgumentException | IOException e) {
            if (logFailure) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read settings from {}", path, e);
            }
            return null;
        }
    }

    private static double clamp(double value, double min, double max) {
        // Returns min when value is below it and max when value is above it; for example, clamp(9,
        // 0.25, 4) is 4.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * cycleCaveMode steps through these in declaration order: AUTO, OFF, ALWAYS.
     */
    public enum CaveMode {
        AUTO("screen.voxymapaddon.settings.cavemode.auto"),
        OFF("screen.voxymapaddon.settings.cavemode.off"),
        ALWAYS("screen.voxymapaddon.settings.cavemode.always");

        private final String translationKey;

        CaveMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * ALWAYS and OFF ignore the dimension, and NETHER_ONLY depends on it. Both ALWAYS and OFF
     * reuse the generic on/off translation keys.
     */
    public enum FogSuppression {
        ALWAYS("screen.voxymapaddon.settings.on"),
        NETHER_ONLY("screen.voxymapaddon.settings.fogsuppression.nether"),
        OFF("screen.voxymapaddon.settings.off");

        private final String translationKey;

        FogSuppression(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        /**
         * Whether this mode applies in the given dimension (no live game state).
         */
        public boolean appliesIn(boolean nether) {
            return switch (this) {
                case ALWAYS -> true;
                case NETHER_ONLY -> nether;
                case OFF -> false;
            };
        }

        /** New mode key wins; a legacy boolean (old config) migrates ("false" → OFF, anything else → ALWAYS). */
        static FogSuppression parse(String mode, String legacy) {
            // A mode name that is present but unrecognized falls through to the legacy rule. For
            // example, mode "bogus" with legacy "FALSE" gives OFF, and both null give ALWAYS.
            if (mode != null) {
                try {
                    return valueOf(mode.trim().toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {}
            }
            return legacy != null ? ("false".equalsIgnoreCase(legacy.trim()) ? OFF : ALWAYS) : ALWAYS;
        }
    }

    /**
     * Cycling this setting also notifies Map2dEngine, unlike the other minimap enums.
     */
    public enum MinimapColors {
        TEXTURES("screen.voxymapaddon.settings.minimapcolors.textures"),
        CLASSIC("screen.voxymapaddon.settings.minimapcolors.classic");

        private final String translationKey;

        MinimapColors(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * The two flags report right and bottom placement for the fixed corners. CUSTOM reports false
     * for both, like TOP_LEFT, and is paired with minimapX and minimapY.
     */
    public enum MinimapCorner {
        TOP_LEFT("screen.voxymapaddon.settings.minimapcorner.top_left", false, false),
        TOP_RIGHT("screen.voxymapaddon.settings.minimapcorner.top_right", true, false),
        BOTTOM_RIGHT("screen.voxymapaddon.settings.minimapcorner.bottom_right", true, true),
        CUSTOM("screen.voxymapaddon.settings.minimapcorner.custom", false, false);

        private final String translationKey;
        private final boolean right;
        private final boolean bottom;

        MinimapCorner(String translationKey, boolean right, boolean bottom) {
            this.translationKey = translationKey;
            this.right = right;
            this.bottom = bottom;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean right() {
            return right;
        }

        public boolean bottom() {
            return bottom;
        }
    }

    /**
     * Alpha values range from 1.0 for FULL down to 0.5 for LOW.
     */
    public enum MinimapOpacity {
        FULL("screen.voxymapaddon.settings.minimapopacity.full", 1.0f),
        HIGH("screen.voxymapaddon.settings.minimapopacity.high", 0.85f),
        MEDIUM("screen.voxymapaddon.settings.minimapopacity.medium", 0.70f),
        LOW("screen.voxymapaddon.settings.minimapopacity.low", 0.50f);

        private final String translationKey;
        private final float alpha;

        MinimapOpacity(String translationKey, float alpha) {
            this.translationKey = translationKey;
            this.alpha = alpha;
        }

        public String translationKey() {
            return translationKey;
        }

        public float alpha() {
            return alpha;
        }
    }

    public enum MinimapShape {
        SQUARE("screen.voxymapaddon.settings.minimapshape.square"),
        CIRCLE("screen.voxymapaddon.settings.minimapshape.circle");

        private final String translationKey;

        MinimapShape(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * Each size carries a pixel count, from 96 for SMALL to 200 for HUGE.
     */
    public enum MinimapSize {
        SMALL("screen.voxymapaddon.settings.minimapsize.small", 96),
        MEDIUM("screen.voxymapaddon.settings.minimapsize.medium", 128),
        LARGE("screen.voxymapaddon.settings.minimapsize.large", 160),
        HUGE("screen.voxymapaddon.settings.minimapsize.huge", 200);

        private final String translationKey;
        private final int pixels;

        MinimapSize(String translationKey, int pixels) {
            this.translationKey = translationKey;
            this.pixels = pixels;
        }

        public String translationKey() {
            return translationKey;
        }

        public int pixels() {
            return pixels;
        }
    }

    /**
     * cycleRadarIcons steps HEADS, HEADS_ON_TAB, DOTS, then wraps.
     */
    public enum RadarIcons {
        HEADS("screen.voxymapaddon.settings.radaricons.heads"),
        HEADS_ON_TAB("screen.voxymapaddon.settings.radaricons.tab"),
        DOTS("screen.voxymapaddon.settings.radaricons.dots");

        private final String translationKey;

        RadarIcons(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    public enum ScreenVisibility {
        ALWAYS("screen.voxymapaddon.settings.minimapscreens.always"),
        HIDE_IN_INVENTORIES("screen.voxymapaddon.settings.minimapscreens.inventories"),
        HIDE_IN_ALL_SCREENS("screen.voxymapaddon.settings.minimapscreens.all");

        private final String translationKey;

        ScreenVisibility(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** What the map's screenshot capture includes. */
    public enum ScreenshotContent {
        NO_INTERFACE("screen.voxymapaddon.settings.screenshot.clean"),
        WITH_MARKERS("screen.voxymapaddon.settings.screenshot.markers");

        private final String translationKey;

        ScreenshotContent(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        /**
         * Unknown or missing names give NO_INTERFACE, which is also the field's declared default.
         */
        static ScreenshotContent parse(String value) {
            if (value != null) {
                try { return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT)); }
                catch (IllegalArgumentException ignored) {}
            }
            return NO_INTERFACE;
        }
    }

    /**
     * Each mode carries a tick value and a dark flag. Only NIGHT is dark, so only NIGHT gives a
     * nonzero skyDarken().
     */
    public enum TimeOfDay {
        /** Follow the game's own clock — no lighting override. */
        AUTO("screen.voxymapaddon.settings.timeofday.auto", -1, false),
        MORNING("screen.voxymapaddon.settings.timeofday.morning", 1000, false),
        DAY("screen.voxymapaddon.settings.timeofday.day", 6000, false),
        EVENING("screen.voxymapaddon.settings.timeofday.evening", 11000, false),
        NIGHT("screen.voxymapaddon.settings.timeofday.night", 18000, true);

        private final String translationKey;
        private final long clockTicks;
        private final boolean dark;

        TimeOfDay(String translationKey, long clockTicks, boolean dark) {
            this.translationKey = translationKey;
            this.clockTicks = clockTicks;
            this.dark = dark;
        }

        public String translationKey() {
            return translationKey;
        }

        /** The sky clock ticks to pin to — -1 for AUTO, which has no override. */
        public long clockTicks() {
            return clockTicks;
        }

        public boolean isDark() {
            return dark;
        }

        /**
         * Sky darkening for this mode in vanilla's skyDarken units: 11 for dark modes,
         * otherwise 0.
         */
        public int skyDarken() {
            return dark ? 11 : 0;
        }

        /**
         * Private, but still callable from load() because nested members share access with the
         * enclosing class. Unknown names give AUTO.
         */
        private static TimeOfDay parse(String value) {
            if (value != null) {
                try {
                    return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return AUTO;
        }
    }

    public enum WaypointIconShape {
        SQUARE("screen.voxymapaddon.settings.waypointshape.square"),
        CIRCLE("screen.voxymapaddon.settings.waypointshape.circle"),
        DIAMOND("screen.voxymapaddon.settings.waypointshape.diamond");

        private final String translationKey;

        WaypointIconShape(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * Pixel counts grow from 9 for SMALL to 19 for HUGE.
     */
    public enum WaypointIconSize {
        SMALL("screen.voxymapaddon.settings.waypointsize.small", 9),
        MEDIUM("screen.voxymapaddon.settings.waypointsize.medium", 11),
        LARGE("screen.voxymapaddon.settings.waypointsize.large", 15),
        HUGE("screen.voxymapaddon.settings.waypointsize.huge", 19);

        private final String translationKey;
        private final int pixels;

        WaypointIconSize(String translationKey, int pixels) {
            this.translationKey = translationKey;
            this.pixels = pixels;
        }

        public String translationKey() {
            return translationKey;
        }

        public int pixels() {
            return pixels;
        }
    }

    /**
     * Declaration order is the cycle order: OFF, ICONS, AIMING, ALWAYS, then OFF again.
     */
    public enum WaypointLabelMode {
        OFF("screen.voxymapaddon.settings.waypointlabels.off"),
        ICONS("screen.voxymapaddon.settings.waypointlabels.icons"),
        AIMING("screen.voxymapaddon.settings.waypointlabels.aiming"),
        ALWAYS("screen.voxymapaddon.settings.waypointlabels.always");

        private final String translationKey;

        WaypointLabelMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * label is literal percentage text rather than a translation key, and scale is the matching
     * factor, so LARGE pairs "150%" with 1.5.
     */
    public enum WaypointLabelScale {
        SMALL("75%", 0.75f),
        NORMAL("100%", 1.0f),
        LARGE("150%", 1.5f),
        HUGE("200%", 2.0f);

        private final String label;
        private final float scale;

        WaypointLabelScale(String label, float scale) {
            this.label = label;
            this.scale = scale;
        }

        public String label() {
            return label;
        }

        public float scale() {
            return scale;
        }
    }

    /**
     * Background alpha is 192 for BOX, 96 for CLEAR and 0 for TEXT.
     */
    public enum WaypointLabelStyle {
        BOX("screen.voxymapaddon.settings.waypointlabelstyle.box", 192),
        CLEAR("screen.voxymapaddon.settings.waypointlabelstyle.clear", 96),
        TEXT("screen.voxymapaddon.settings.waypointlabelstyle.text", 0);

        private final String translationKey;
        private final int backgroundAlpha;

        WaypointLabelStyle(String translationKey, int backgroundAlpha) {
            this.translationKey = translationKey;
            this.backgroundAlpha = backgroundAlpha;
        }

        public String translationKey() {
            return translationKey;
        }

        public int backgroundAlpha() {
            return backgroundAlpha;
        }
    }

    /**
     * UNLIMITED stores 0 blocks, and unlimited() treats 0 or any negative value as no limit.
     */
    public enum WaypointRange {
        UNLIMITED(0),
        BLOCKS_250(250),
        BLOCKS_500(500),
        BLOCKS_1000(1000),
        BLOCKS_2500(2500),
        BLOCKS_5000(5000);

        private final int blocks;

        WaypointRange(int blocks) {
            this.blocks = blocks;
        }

        public int blocks() {
            return blocks;
        }

        public boolean unlimited() {
            return blocks <= 0;
        }
    }

    public static TerrainSlopes terrainSlopes() {
        load();
        return terrainSlopes;
    }

    public static void cycleTerrainSlopes() {
        load();
        terrainSlopes = next(terrainSlopes);
        save();
        // The terrain setters notify Map2dEngine only after the new value has been saved.
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean terrainDepth() {
        load();
        return terrainDepth;
    }

    public static void toggleTerrainDepth() {
        load();
        terrainDepth = !terrainDepth;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static BiomeBlending biomeBlending() {
        load();
        return biomeBlending;
    }

    public static void cycleBiomeBlending() {
        load();
        biomeBlending = next(biomeBlending);
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean waterTransparency() {
        load();
        return waterTransparency;
    }

    public static void toggleWaterTransparency() {
        load();
        waterTransparency = !waterTransparency;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean stainedGlassDisplayed() {
        load();
        return stainedGlassDisplayed;
    }

    public static void toggleStainedGlass() {
        // This alias delegates, so both names toggle and notify in the same way.
        toggleStainedGlassDisplayed();
    }

    public static void toggleStainedGlassDisplayed() {
        load();
        stainedGlassDisplayed = !stainedGlassDisplayed;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean flowersDisplayed() {
        load();
        return flowersDisplayed;
    }

    public static void toggleFlowers() {
        toggleFlowersDisplayed();
    }

    public static void toggleFlowersDisplayed() {
        load();
        flowersDisplayed = !flowersDisplayed;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean adjustHeightForShortBlocks() {
        load();
        return adjustHeightForShortBlocks;
    }

    public static void toggleAdjustHeightForShortBlocks() {
        load();
        adjustHeightForShortBlocks = !adjustHeightForShortBlocks;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static int caveModeDepth() {
        load();
        return caveModeDepth;
    }

    public static void changeCaveModeDepth(int delta) {
        load();
        // Clamps to 10..60 and saves and notifies only when the value moves. From 58, +5 gives 60;
        // at 60, +5 does nothing.
        int next = (int) clamp(caveModeDepth + delta, 10, 60);
        if (next != caveModeDepth) {
            caveModeDepth = next;
            save();
            Map2dEngine.onTerrainSettingsChanged();
        }
    }

    /** The map's own lighting toggle. */
    public static boolean mapLighting() {
        load();
        return mapLighting;
    }

    public static void toggleMapLighting() {
        load();
        mapLighting = !mapLighting;
        save();
        Map2dEngine.onTerrainSettingsChanged();
    }

    public static boolean footstepsEnabled() {
        load();
        return footstepsEnabled;
    }

    public static void toggleFootsteps() {
        load();
        footstepsEnabled = !footstepsEnabled;
        save();
    }

    public static FootstepFadeSpeed footstepFadeSpeed() {
        load();
        return footstepFadeSpeed;
    }

    public static void cycleFootstepFadeSpeed() {
        load();
        footstepFadeSpeed = next(footstepFadeSpeed);
        save();
    }

    public static boolean hoveredBiomeShown() {
        load();
        return hoveredBiomeShown;
    }

    public static void toggleHoveredBiomeShown() {
        // This alias delegates to toggleHoveredBiome; the two coordinate and zoom-button aliases
        // below do the same with their targets.
        toggleHoveredBiome();
    }

    public static void toggleHoveredBiome() {
        load();
        hoveredBiomeShown = !hoveredBiomeShown;
        save();
    }

    public static boolean mapCoordinatesShown() {
        load();
        return mapCoordinatesShown;
    }

    public static void toggleMapCoordinatesShown() {
        toggleMapCoordinates();
    }

    public static void toggleMapCoordinates() {
        load();
        mapCoordinatesShown = !mapCoordinatesShown;
        save();
    }

    public static boolean zoomButtonsShown() {
        load();
        return zoomButtonsShown;
    }

    public static void toggleZoomButtonsShown() {
        toggleZoomButtons();
    }

    public static void toggleZoomButtons() {
        load();
        zoomButtonsShown = !zoomButtonsShown;
        save();
    }

    public static PlayerArrowMode playerArrowMode() {
        load();
        return playerArrowMode;
    }

    public static void cyclePlayerArrowMode() {
        load();
        playerArrowMode = next(playerArrowMode);
        save();
    }

    public static MarkerVisibility playerAvatarsMode() {
        load();
        return playerAvatarsMode;
    }

    public static void cyclePlayerAvatarsMode() {
        load();
        playerAvatarsMode = next(playerAvatarsMode);
        save();
    }

    public static MarkerVisibility playerNamesMode() {
        load();
        return playerNamesMode;
    }

    public static void cyclePlayerNamesMode() {
        load();
        playerNamesMode = next(playerNamesMode);
        save();
    }

    public static MobNamesMode mobNamesMode() {
        load();
        return mobNamesMode;
    }

    public static void cycleMobNamesMode() {
        load();
        mobNamesMode = next(mobNamesMode);
        save();
    }

    public static Map3dEntities map3dEntities() {
        load();
        return map3dEntities;
    }

    public static void cycleMap3dEntities() {
        load();
        map3dEntities = next(map3dEntities);
        save();
    }

    public static MapElementScale mapUiScale() {
        load();
        return mapUiScale;
    }

    public static void cycleMapUiScale() {
        load();
        // The cycle wraps from SCALE_200 back to SCALE_75, unlike stepMapUiScale.
        mapUiScale = next(mapUiScale);
        save();
    }

    /** Steps the UI scale {@code dir} entries along {@link MapElementScale}. No-op at
     *  the ends. */
    public static void stepMapUiScale(int dir) {
        load();
        MapElementScale[] values = MapElementScale.values();
        // Clamps the index instead of wrapping, so SCALE_200 plus 1 stays SCALE_200 and nothing is
        // saved.
        int idx = Math.max(0, Math.min(values.length - 1, mapUiScale.ordinal() + dir));
        if (values[idx] != mapUiScale) {
            mapUiScale = values[idx];
            save();
        }
    }

    /** The map's marker scale. */
    public static MapElementScale mapMarkerScale() {
        load();
        return mapMarkerScale;
    }

    public static void cycleMapMarkerScale() {
        load();
        mapMarkerScale = next(mapMarkerScale);
        save();
    }

    /** Steps the marker scale (see {@link #stepMapUiScale}). */
    public static void stepMapMarkerScale(int dir) {
        load();
        MapElementScale[] values = MapElementScale.values();
        int idx = Math.max(0, Math.min(values.length - 1, mapMarkerScale.ordinal() + dir));
        if (values[idx] != mapMarkerScale) {
            mapMarkerScale = values[idx];
            save();
        }
    }

    public static MapHudPosition mapInfoPosition() {
        load();
        return mapInfoPosition;
    }

    public static void cycleMapInfoPosition() {
        load();
        mapInfoPosition = next(mapInfoPosition);
        save();
    }

    public static MapSidePosition mapToolsPosition() {
        load();
        return mapToolsPosition;
    }

    public static void cycleMapToolsPosition() {
        load();
        mapToolsPosition = next(mapToolsPosition);
        save();
    }

    public static MapPlayerListMode mapPlayerListPosition() {
        load();
        return mapPlayerListPosition;
    }

    public static void cycleMapPlayerListPosition() {
        load();
        mapPlayerListPosition = next(mapPlayerListPosition);
        save();
    }

    public static String serverTeleportCommand() {
        load();
        return serverTeleportCommand;
    }

    public static void setServerTeleportCommand(String command) {
        load();
        serverTeleportCommand = TeleportCommand.normalize(command);
        save();
    }

    public static MapCompassPosition mapCompassPosition() {
        load();
        return mapCompassPosition;
    }

    public static void cycleMapCompassPosition() {
        load();
        mapCompassPosition = next(mapCompassPosition);
        save();
    }

    public enum TerrainSlopes {
        DEFAULT_3D("screen.voxymapaddon.settings.terrainslopes.default_3d"),
        LEGACY("screen.voxymapaddon.settings.terrainslopes.legacy"),
        OFF("screen.voxymapaddon.settings.terrainslopes.off");

        private final String translationKey;

        TerrainSlopes(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    public enum BiomeBlending {
        OFF("screen.voxymapaddon.settings.biomeblending.off", 0),
        /**
         * Each level carries a radius value: 0 for OFF, 1 for NORMAL and 2 for SMOOTH.
         */
        NORMAL("screen.voxymapaddon.settings.biomeblending.normal", 1),
        SMOOTH("screen.voxymapaddon.settings.biomeblending.smooth", 2);

        private final String translationKey;
        private final int radius;

        BiomeBlending(String translationKey, int radius) {
            this.translationKey = translationKey;
            this.radius = radius;
        }

        public String translationKey() {
            return translationKey;
        }

        public int radius() {
            return radius;
        }
    }

    /** How the player's own position marker is drawn. */
    public enum PlayerArrowMode {
        ARROW("screen.voxymapaddon.settings.playerarrow.arrow"),
        ARROW_AND_HEAD("screen.voxymapaddon.settings.playerarrow.arrow_and_head"),
        HEAD("screen.voxymapaddon.settings.playerarrow.head");

        private final String translationKey;

        PlayerArrowMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** Visibility policy for player markers such as avatars and names. */
    public enum MarkerVisibility {
        ALWAYS("screen.voxymapaddon.settings.markervis.always"),
        ON_TAB("screen.voxymapaddon.settings.markervis.on_tab"),
        HOVER("screen.voxymapaddon.settings.markervis.hover"),
        OFF("screen.voxymapaddon.settings.markervis.off");

        private final String translationKey;

        MarkerVisibility(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        /** Whether this mode shows a marker right now, given tab-list state and hover. */
        public boolean shown(boolean tabDown, boolean hovered) {
            // Hovering shows the marker in every mode except OFF, so shown(false, true) is true
            // for ALWAYS, ON_TAB and HOVER.
            return switch (this) {
                case ALWAYS -> true;
                case ON_TAB -> tabDown || hovered;
                case HOVER -> hovered;
                case OFF -> false;
            };
        }
    }

    public enum MobNamesMode {
        OFF("screen.voxymapaddon.settings.mobnames.off"),
        ON_TAB_NAMED("screen.voxymapaddon.settings.mobnames.on_tab_named"),
        ON_TAB_ALL("screen.voxymapaddon.settings.mobnames.on_tab_all"),
        CUSTOM_NAMED("screen.voxymapaddon.settings.mobnames.custom_named"),
        HOVER("screen.voxymapaddon.settings.mobnames.hover"),
        ALWAYS("screen.voxymapaddon.settings.mobnames.always");

        private final String translationKey;

        MobNamesMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean shown(boolean customNamed, boolean tabDown, boolean hovered) {
            return switch (this) {
                case OFF -> false;
                // && binds tighter than ||, so hovering always shows the name, while Tab alone
                // needs a custom name. shown(false, true, false) is false, and shown(true, true,
                // false) is true.
                case ON_TAB_NAMED -> tabDown && customNamed || hovered;
                case ON_TAB_ALL -> tabDown || hovered;
                // CUSTOM_NAMED ignores Tab entirely.
                case CUSTOM_NAMED -> customNamed || hovered;
                case HOVER -> hovered;
                case ALWAYS -> true;
            };
        }
    }

    /** Which entities the 3D map shows. */
    public enum Map3dEntities {
        /**
         * PLAYERS_ONLY keeps players and drops mobs, and OFF drops both.
         */
        ALL("screen.voxymapaddon.settings.map3dentities.all", true, true),
        PLAYERS_ONLY("screen.voxymapaddon.settings.map3dentities.players_only", true, false),
        OFF("screen.voxymapaddon.settings.map3dentities.off", false, false);

        private final String translationKey;
        private final boolean players;
        private final boolean mobs;

        Map3dEntities(String translationKey, boolean players, boolean mobs) {
            this.translationKey = translationKey;
            this.players = players;
            this.mobs = mobs;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean players() {
            return players;
        }

        public boolean mobs() {
            return mobs;
        }
    }

    /** Discrete scale steps for map UI elements and markers. */
    public enum MapElementScale {
        /**
         * Eight steps from 0.75 to 2.0. The default, SCALE_100, is index 2, which leaves two steps
         * down and five up.
         */
        SCALE_75("75%", 0.75f),
        SCALE_85("85%", 0.85f),
        SCALE_100("100%", 1.0f),
        SCALE_115("115%", 1.15f),
        SCALE_125("125%", 1.25f),
        SCALE_150("150%", 1.5f),
        SCALE_175("175%", 1.75f),
        SCALE_200("200%", 2.0f);

        private final String label;
        private final float factor;

        MapElementScale(String label, float factor) {
            this.label = label;
            this.factor = factor;
        }

        public String label() {
            return label;
        }

        public float factor() {
            return factor;
        }
    }

    /** Where the map-page info HUD sits on screen, or off. */
    public enum MapHudPosition {
        /**
         * Cycling follows declaration order and ends at OFF before wrapping to TOP_LEFT.
         */
        TOP_LEFT("screen.voxymapaddon.settings.mapinfopos.top_left"),
        TOP_CENTER("screen.voxymapaddon.settings.mapinfopos.top_center"),
        BOTTOM_LEFT("screen.voxymapaddon.settings.mapinfopos.bottom_left"),
        BOTTOM_CENTER("screen.voxymapaddon.settings.mapinfopos.bottom_center"),
        OFF("screen.voxymapaddon.settings.mapinfopos.off");

        private final String translationKey;

        MapHudPosition(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** Which screen edge a vertical tool stack sits on, or off. */
    public enum MapSidePosition {
        RIGHT("screen.voxymapaddon.settings.maptoolspos.right"),
        LEFT("screen.voxymapaddon.settings.maptoolspos.left"),
        OFF("screen.voxymapaddon.settings.maptoolspos.off");

        private final String translationKey;

        MapSidePosition(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** Player list: pinned on either side, shown only while Tab is held, or off. */
    public enum MapPlayerListMode {
        LEFT("screen.voxymapaddon.settings.mapplayerlistpos.left"),
        RIGHT("screen.voxymapaddon.settings.mapplayerlistpos.right"),
        ON_TAB("screen.voxymapaddon.settings.mapplayerlistpos.on_tab"),
        OFF("screen.voxymapaddon.settings.mapplayerlistpos.off");

        private final String translationKey;

        MapPlayerListMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean shown(boolean tabDown) {
            return switch (this) {
                // LEFT and RIGHT are always shown. Only RIGHT reports rightSide, so ON_TAB and
                // LEFT both report false.
                case LEFT, RIGHT -> true;
                case ON_TAB -> tabDown;
                case OFF -> false;
            };
        }

        public boolean rightSide() {
            return this == RIGHT;
        }
    }

    /**
     * Cycle order is UNDER_TOOLS, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, OFF, then back to the start.
     */
    public enum MapCompassPosition {
        UNDER_TOOLS("screen.voxymapaddon.settings.mapcompasspos.under_tools"),
        TOP_LEFT("screen.voxymapaddon.settings.mapcompasspos.top_left"),
        TOP_RIGHT("screen.voxymapaddon.settings.mapcompasspos.top_right"),
        BOTTOM_RIGHT("screen.voxymapaddon.settings.mapcompasspos.bottom_right"),
        OFF("screen.voxymapaddon.settings.mapcompasspos.off");

        private final String translationKey;

        MapCompassPosition(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /** How long a footstep mark lives before it has fully faded. */
    public enum FootstepFadeSpeed {
        /**
         * Lifetimes are in milliseconds: SLOW lasts five minutes, NORMAL two minutes, FAST 45
         * seconds and VERY_FAST 20 seconds. OFF carries 600,000 ms (ten minutes), the longest of
         * the five.
         */
        SLOW("screen.voxymapaddon.settings.footstepfade.slow", 300_000L),
        NORMAL("screen.voxymapaddon.settings.footstepfade.normal", 120_000L),
        FAST("screen.voxymapaddon.settings.footstepfade.fast", 45_000L),
        VERY_FAST("screen.voxymapaddon.settings.footstepfade.very_fast", 20_000L),
        OFF("screen.voxymapaddon.settings.footstepfade.off", 600_000L);

        private final String translationKey;
        private final long lifetimeMs;

        FootstepFadeSpeed(String translationKey, long lifetimeMs) {
            this.translationKey = translationKey;
            this.lifetimeMs = lifetimeMs;
        }

        public String translationKey() {
            return translationKey;
        }

        public long lifetimeMs() {
            return lifetimeMs;
        }
    }
}
