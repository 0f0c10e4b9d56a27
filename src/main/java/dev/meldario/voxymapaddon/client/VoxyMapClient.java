/*
 * Registers seven key mappings, then hooks the map, waypoint, route and Voxy features into
 * Fabric's HUD, level-render, tick and lifecycle events. Data migration has to run before anything
 * else in onInitializeClient. One client-tick listener runs each feature's tick in a fixed order
 * and ends with handleKeys, which turns queued key presses into zoom steps, waypoints and screens.
 * Voxy-only work is gated by a single presence check taken at startup. The static key fields are
 * null until initialisation, and the public accessors guard against that.
 */
package dev.meldario.voxymapaddon.client;

import java.util.List;

import dev.meldario.voxymapaddon.client.bobby.BobbyToVoxy;
import dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView;
import dev.meldario.voxymapaddon.client.bobby.LiveIngest;
import dev.meldario.voxymapaddon.client.compat.LtsPresence;
import dev.meldario.voxymapaddon.client.compat.MinecraftCompat;
import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.gui.WaypointEditScreen;
import dev.meldario.voxymapaddon.client.gui.WaypointListScreen;
import dev.meldario.voxymapaddon.client.gui.WindowMapScreen;
import dev.meldario.voxymapaddon.client.integration.ServerMapIntegration;
import dev.meldario.voxymapaddon.client.integration.SpatialGuiCompat;
import dev.meldario.voxymapaddon.client.map.AtomicPropertiesWriter;
import dev.meldario.voxymapaddon.client.map.DeathWaypointTracker;
import dev.meldario.voxymapaddon.client.map.DimensionLinks;
import dev.meldario.voxymapaddon.client.map.Map2dEngine;
import dev.meldario.voxymapaddon.client.map.MapEnvironmentRefresh;
import dev.meldario.voxymapaddon.client.map.MapLayers;
import dev.meldario.voxymapaddon.client.map.MapShareClient;
import dev.meldario.voxymapaddon.client.map.MinimapOverlays;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.MobMarkerCache;
import dev.meldario.voxymapaddon.client.map.OreMaskController;
import dev.meldario.voxymapaddon.client.map.ServerRules;
import dev.meldario.voxymapaddon.client.map.TemporaryWaypoints;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.map.WaypointBeaconRenderer;
import dev.meldario.voxymapaddon.client.map.WaypointChatShare;
import dev.meldario.voxymapaddon.client.map.WaypointLabels;
import dev.meldario.voxymapaddon.client.map.WaypointPrefs;
import dev.meldario.voxymapaddon.client.nav.Navigator;
import dev.meldario.voxymapaddon.client.nav.RouteCommands;
import dev.meldario.voxymapaddon.client.nav.RouteHud;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The mod's start: key mappings, commands, listeners, HUD layers and the per-tick work that
/// nothing else starts.
public final class VoxyMapClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("voxymapaddon");

    /** USB-HID scancodes of the default keys; -1 leaves a mapping unbound. */
    private static final int KEY_M = 16, KEY_Z = 29, KEY_EQUAL = 46, KEY_MINUS = 45, KEY_U = 24, KEY_J = 13;

    /**
     * Null until onInitializeClient assigns them. handleKeys reads them without a null check,
     * which holds because only the tick listener calls it, and that listener is registered after
     * the assignments.
     */
    private static KeyMapping openMap, minimapZoom, minimapZoomIn, minimapZoomOut, addWaypoint, waypointList, temporaryWaypoint;
    /** In the order of the KEY rows of SettingsCatalog, which take them by position. */
    private static List<KeyMapping> mappings = List.of();

    /**
     * Empty before initialisation; afterwards the same seven mappings in registration order.
     */
    public static List<KeyMapping> keyMappings() {
        return mappings;
    }

    /**
     * False before the mapping exists, so a key event arriving before initialisation never
     * matches.
     */
    public static boolean isOpenMapKey(KeyEvent event) {
        return openMap != null && openMap.matches(event);
    }

    /**
     * Reads the held state rather than consuming clicks, so it can be polled every frame without
     * using up presses.
     */
    public static boolean isMinimapZoomHeld() {
        return minimapZoom != null && minimapZoom.isDown();
    }

    @Override
    public void onInitializeClient() {
        // Before any settings class resolves its file.
        DataMigration.run();

        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("voxymapaddon", "keys"));
        openMap = key("open_map", KEY_M, category);
        minimapZoom = key("minimap_zoom", KEY_Z, category);
        minimapZoomIn = key("minimap_zoom_in", KEY_EQUAL, category);
        minimapZoomOut = key("minimap_zoom_out", KEY_MINUS, category);
        addWaypoint = key("add_waypoint", -1, category);
        waypointList = key("waypoint_list", KEY_U, category);
        temporaryWaypoint = key("temporary_waypoint", KEY_J, category);
        mappings = List.of(openMap, minimapZoom, minimapZoomIn, minimapZoomOut, addWaypoint, waypointList, temporaryWaypoint);

        WaypointPrefs.preload();
        ServerRules.onConnectionChange(MinimapRenderer::forgetLevel);
        MinimapOverlays.register();
        RouteCommands.register();
        WaypointChatShare.register();
        WaypointBeaconRenderer.register();
        Map2dEngine.init();
        // Read once. The tick lambda captures this value, so Voxy-only ticks follow the state at
        // startup and never re-check it.
        boolean voxy = VoxyPresence.voxy();
        if (voxy) {
            LiveIngest.init();
            BobbyToVoxy.init();
        }

        // Each addLast appends after the elements already registered, so the route HUD draws over
        // the waypoint labels, and the labels draw over the minimap.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("voxymapaddon", "minimap"),
                (g, delta) -> MinimapRenderer.extract(g, Minecraft.getInstance()));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("voxymapaddon", "waypoint_labels"),
                (g, delta) -> WaypointLabels.extract(g, Minecraft.getInstance()));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("voxymapaddon", "route_hud"),
                (g, delta) -> RouteHud.extract(g, Minecraft.getInstance()));
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(MapLayers::renderCap);

        // Every feature tick runs before handleKeys within the same client tick.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ServerRules.tick(mc);
            Navigator.tick(mc);
            TemporaryWaypoints.tick(mc);
            DeathWaypointTracker.tick(mc);
            DimensionLinks.tick(mc);
            MapEnvironmentRefresh.tick(mc);
            WaypointChatShare.tick(mc);
            MobMarkerCache.tick(mc);
            ServerMapIntegration.get().tick(mc);
            if (voxy) {
                OreMaskController.tick(mc);
                ForeignVoxyView.tick(mc);
                MapShareClient.stopIfWorldChanged(mc);
            }
            handleKeys(mc);
        });
        // Runs once after the client has started and receives the add-waypoint mapping, which
        // starts unbound.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> DataMigration.unbindOldWaypointKey(mc, addWaypoint));
        // On shutdown, hands any pending properties writes to AtomicPropertiesWriter.flush.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> AtomicPropertiesWriter.flush());

        if (LtsPresence.present()) LtsPresence.logOnce();
        // Boolean.getBoolean reads the JVM system property, so the self test is installed only
        // when the game is launched with -Dvoxymap.selfTest=true.
        if (Boolean.getBoolean("voxymap.selfTest")) SelfTest.install();
        LOGGER.info("[VoxyMap] VoxyMap Addon started");
    }

    private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
        // The translation key is built from the name; for example, "open_map" becomes
        // "key.voxymapaddon.open_map".
        return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.voxymapaddon." + name, defaultKey, category));
    }

    /**
     * Each while loop drains every click queued since the last tick, so two quick presses of the
     * zoom-in key call zoomMinimap(1) twice.
     */
    private static void handleKeys(Minecraft mc) {
        while (minimapZoomIn.consumeClick()) VoxyMapSettings.zoomMinimap(1);
        while (minimapZoomOut.consumeClick()) VoxyMapSettings.zoomMinimap(-1);
        // The zoom keys work without a world. Without a player or level, the remaining mappings'
        // clicks are not consumed here.
        if (mc.player == null || mc.level == null) return;
        while (openMap.consumeClick()) {
            // SpatialGuiCompat decides between the windowed flat map and the full MapScreen.
            MinecraftCompat.showScreen(mc, SpatialGuiCompat.opensFlatMap() ? new WindowMapScreen() : new MapScreen());
        }
        while (temporaryWaypoint.consumeClick()) TemporaryWaypoints.placeAtLookTarget(mc);
        // Adding a waypoint and opening the list both need a world id; when it is null, those two
        // mappings are left unconsumed.
        String worldId = MinimapRenderer.currentWorldId(mc);
        if (worldId == null) return;
        while (addWaypoint.consumeClick()) {
            // The edit screen opens at the player's exact, unrounded position.
            MinecraftCompat.showScreen(mc, WaypointEditScreen.create(null, worldId, mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        }
        while (waypointList.consumeClick()) MinecraftCompat.showScreen(mc, new WaypointListScreen(null, worldId));
    }
}
