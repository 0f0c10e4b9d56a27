/*
 * Builds the ordered settings-menu sections. It walks every Group in declaration order and
 * collects the Entry constants tagged with that group, dropping entries whose context or feature
 * flag rules them out. Each Entry holds a label translation key, an Availability, a serverOnly
 * flag and at most one linked minimap info line, radar category or map overlay; callers read these
 * through its accessors. The shorter sections overloads set each missing trailing flag to true, so
 * a caller that doesn't pass an optional feature's flag still gets that feature's entries. A group
 * with no surviving entries is left out, and the returned lists are unmodifiable copies.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.integration.ServerMapIntegration;
import dev.meldario.voxymapaddon.client.map.MapOverlay;
import dev.meldario.voxymapaddon.client.map.MinimapInfoLine;
import dev.meldario.voxymapaddon.client.map.RadarCategory;

import java.util.ArrayList;
import java.util.List;

/** Pure metadata for the map settings menu, independent from GuiGraphics. */
public final class SettingsCatalog {
    private SettingsCatalog() {}

    /**
     * Passes true for playerMarkersBuiltIn and for every later flag, so SERVER_PLAYERS is held
     * back only by the server checks.
     */
    public static List<Section> sections(boolean inWorld, boolean inMap, boolean onServer) {
        return sections(inWorld, inMap, onServer, true);
    }

    /**
     * Passes true for schematicsInstalled and spatialGuiInstalled, keeping SCHEMATICS and both
     * spatial GUI entries unless a longer overload is used.
     */
    public static List<Section> sections(boolean inWorld, boolean inMap, boolean onServer,
                                         boolean playerMarkersBuiltIn) {
        return sections(inWorld, inMap, onServer, playerMarkersBuiltIn, true);
    }

    /**
     * Passes true for spatialGuiInstalled, so SPATIAL_GUI_FLAT_MAP and SPATIAL_GUI_3D stay listed.
     */
    public static List<Section> sections(boolean inWorld, boolean inMap, boolean onServer,
                                         boolean playerMarkersBuiltIn, boolean schematicsInstalled) {
        return sections(inWorld, inMap, onServer, playerMarkersBuiltIn, schematicsInstalled, true);
    }

    /**
     * Sections come out in Group declaration order, and entries inside a section in Entry
     * declaration order, because both loops iterate values(); an entry's group field decides its
     * section, not where it sits in the enum. The filters run in sequence and any one of them can
     * drop an entry before the availability check.
     */
    public static List<Section> sections(boolean inWorld, boolean inMap, boolean onServer,
                                         boolean playerMarkersBuiltIn, boolean schematicsInstalled,
                                         boolean spatialGuiInstalled) {
        List<Section> result = new ArrayList<>();
        // Read once per call, so every entry checked in this call sees the same integration state.
        boolean serverPresent = ServerMapIntegration.get().present();
        for (Group group : Group.values()) {
            List<Entry> entries = new ArrayList<>();
            for (Entry entry : Entry.values()) {
                if (entry.group != group) continue;
                // A server-only entry (SERVER_PLAYERS, SERVER_FLAGS, SERVER_MAP) needs both a
                // server connection and the integration; for example onServer true with the
                // integration absent still hides all three.
                if (entry.serverOnly && (!onServer || !serverPresent)) continue;
                // Server worlds are only listed when the server map integration is present.
                if (entry == Entry.SERVER_WORLDS && !serverPresent) continue;
                // SERVER_PLAYERS is also server-only, so it must pass the check above as well;
                // this flag can only hide it further.
                if (entry == Entry.SERVER_PLAYERS && !playerMarkersBuiltIn) continue;
                // The SCHEMATICS overlay entry is shown only when the caller reports schematics
                // support as installed.
                if (entry == Entry.SCHEMATICS && !schematicsInstalled) continue;
                // Both spatial GUI entries depend on the same flag and are shown or hidden
                // together.
                if ((entry == Entry.SPATIAL_GUI_FLAT_MAP || entry == Entry.SPATIAL_GUI_3D) && !spatialGuiInstalled) continue;
                // IN_WORLD also accepts inMap, so opening the menu from the map counts as being in
                // a world. For example, with inWorld true and inMap false, MINIMAP_MOVE and
                // SYNC_ADDRESS pass but MAP_SHARE does not. A switch expression over an enum with
                // no default has to cover every constant, so a new Availability value won't
                // compile until it is handled here.
                boolean available = switch (entry.availability) {
                    case EVERYWHERE -> true;
                    case IN_WORLD -> inWorld || inMap;
                    case IN_MAP -> inMap;
                };
                if (available) entries.add(entry);
            }
            // Outside a world and outside the map (both flags false), every SYNC entry is IN_WORLD
            // or IN_MAP, so the whole SYNC section is omitted rather than shown empty.
            if (!entries.isEmpty()) result.add(new Section(group, List.copyOf(entries)));
        }
        // The returned list can't be modified; callers that need to change it must copy it.
        return List.copyOf(result);
    }

    /**
     * EVERYWHERE shows in any context, IN_WORLD needs inWorld or inMap, and IN_MAP needs inMap
     * alone.
     */
    public enum Availability { EVERYWHERE, IN_WORLD, IN_MAP }

    /**
     * One menu row per constant. The constructor used fixes which optional link the row carries:
     * info-line, radar-category and overlay constructors all give EVERYWHERE and not server-only.
     */
    public enum Entry {
        PAUSE(Group.GENERAL, "screen.voxymapaddon.settings.pause", Availability.EVERYWHERE),
        SPEED(Group.GENERAL, "screen.voxymapaddon.settings.speed", Availability.EVERYWHERE),
        FOOTSTEPS(Group.GENERAL, "screen.voxymapaddon.settings.footsteps", Availability.EVERYWHERE),
        FOOTSTEP_FADE(Group.GENERAL, "screen.voxymapaddon.settings.footstepfade", Availability.EVERYWHERE),
        HOVERED_BIOME(Group.GENERAL, "screen.voxymapaddon.settings.hoveredbiome", Availability.EVERYWHERE),
        MAP_COORDINATES(Group.GENERAL, "screen.voxymapaddon.settings.mapcoordinates", Availability.EVERYWHERE),
        SCREENSHOT(Group.GENERAL, "screen.voxymapaddon.settings.screenshot", Availability.EVERYWHERE),
        SPATIAL_GUI_FLAT_MAP(Group.GENERAL, "screen.voxymapaddon.settings.spatialgui", Availability.EVERYWHERE),
        SPATIAL_GUI_3D(Group.GENERAL, "screen.voxymapaddon.settings.spatialgui3d", Availability.EVERYWHERE),
        UI_DESIGN(Group.GENERAL, "screen.voxymapaddon.settings.uidesign", Availability.EVERYWHERE),
        MAP_UI_SCALE(Group.GENERAL, "screen.voxymapaddon.settings.mapuiscale", Availability.EVERYWHERE),
        MAP_INFO_POS(Group.GENERAL, "screen.voxymapaddon.settings.mapinfopos", Availability.EVERYWHERE),
        MAP_TOOLS_POS(Group.GENERAL, "screen.voxymapaddon.settings.maptoolspos", Availability.EVERYWHERE),
        MAP_PLAYER_LIST_POS(Group.GENERAL, "screen.voxymapaddon.settings.mapplayerlistpos", Availability.EVERYWHERE),
        MAP_COMPASS_POS(Group.GENERAL, "screen.voxymapaddon.settings.mapcompasspos", Availability.EVERYWHERE),
        MAP_ZOOM_BUTTONS(Group.GENERAL, "screen.voxymapaddon.settings.zoombuttons", Availability.EVERYWHERE),
        TELEPORT_COMMAND(Group.GENERAL, "screen.voxymapaddon.settings.teleportcommand", Availability.EVERYWHERE),

        TERRAIN_SLOPES(Group.LAYERS, "screen.voxymapaddon.settings.terrainslopes", Availability.EVERYWHERE),
        TERRAIN_DEPTH(Group.LAYERS, "screen.voxymapaddon.settings.terraindepth", Availability.EVERYWHERE),
        BIOME_BLENDING(Group.LAYERS, "screen.voxymapaddon.settings.biomeblending", Availability.EVERYWHERE),
        WATER_TRANSPARENCY(Group.LAYERS, "screen.voxymapaddon.settings.watertransparency", Availability.EVERYWHERE),
        STAINED_GLASS(Group.LAYERS, "screen.voxymapaddon.settings.stainedglass", Availability.EVERYWHERE),
        FLOWERS(Group.LAYERS, "screen.voxymapaddon.settings.flowers", Availability.EVERYWHERE),
        ADJUST_SHORT_BLOCKS(Group.LAYERS, "screen.voxymapaddon.settings.shortblocks", Availability.EVERYWHERE),
        MAP_LIGHTING(Group.LAYERS, "screen.voxymapaddon.settings.maplighting", Availability.EVERYWHERE),
        CAVE_MODE_DEPTH(Group.LAYERS, "screen.voxymapaddon.settings.cavemodedepth", Availability.EVERYWHERE),
        TIME_OF_DAY(Group.LAYERS, "screen.voxymapaddon.settings.timeofday", Availability.EVERYWHERE),
        FOG_SUPPRESSION(Group.LAYERS, "screen.voxymapaddon.settings.fogsuppression", Availability.EVERYWHERE),
        SMOOTH_HORIZON(Group.LAYERS, "screen.voxymapaddon.settings.smoothhorizon", Availability.EVERYWHERE),
        FOCUS_SIZE(Group.LAYERS, "screen.voxymapaddon.settings.focus_size", Availability.EVERYWHERE),

        WAYPOINTS(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypoints", Availability.EVERYWHERE),
        DEATH_POINTS(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.deathpoints", Availability.EVERYWHERE),
        WAYPOINTS_OTHER_DIMENSION(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.otherdimension", Availability.EVERYWHERE),
        NEW_WAYPOINT_DISPLAY(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.newwaypointdisplay", Availability.EVERYWHERE),
        WAYPOINT_SHAPE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointshape", Availability.EVERYWHERE),
        WAYPOINT_SIZE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointsize", Availability.EVERYWHERE),
        WAYPOINT_LABELS(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointlabels", Availability.EVERYWHERE),
        WAYPOINT_LABEL_STYLE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointlabelstyle", Availability.EVERYWHERE),
        WAYPOINT_LABEL_SCALE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointlabelscale", Availability.EVERYWHERE),
        WAYPOINT_DISTANCE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointdistance", Availability.EVERYWHERE),
        WAYPOINT_RANGE(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointrange", Availability.EVERYWHERE),
        WAYPOINT_BEAMS(Group.WAYPOINT_LOOK, "screen.voxymapaddon.settings.waypointbeams", Availability.EVERYWHERE),

        MINIMAP(Group.MINIMAP, "screen.voxymapaddon.settings.minimap", Availability.EVERYWHERE),
        MINIMAP_ROTATE(Group.MINIMAP, "screen.voxymapaddon.settings.minimaprotate", Availability.EVERYWHERE),
        MINIMAP_SHAPE(Group.MINIMAP, "screen.voxymapaddon.settings.minimapshape", Availability.EVERYWHERE),
        MINIMAP_SIZE(Group.MINIMAP, "screen.voxymapaddon.settings.minimapsize", Availability.EVERYWHERE),
        MINIMAP_CORNER(Group.MINIMAP, "screen.voxymapaddon.settings.minimapcorner", Availability.EVERYWHERE),
        MINIMAP_MOVE(Group.MINIMAP, "screen.voxymapaddon.settings.minimapmove", Availability.IN_WORLD),
        MINIMAP_ZOOM(Group.MINIMAP, "screen.voxymapaddon.settings.minimapzoom", Availability.EVERYWHERE),
        MINIMAP_OPACITY(Group.MINIMAP, "screen.voxymapaddon.settings.minimapopacity", Availability.EVERYWHERE),
        MINIMAP_COLORS(Group.MINIMAP, "screen.voxymapaddon.settings.minimapcolors", Availability.EVERYWHERE),
        MINIMAP_NIGHT(Group.MINIMAP, "screen.voxymapaddon.settings.minimapnight", Availability.EVERYWHERE),
        MINIMAP_CAVE(Group.MINIMAP, "screen.voxymapaddon.settings.cavemode", Availability.EVERYWHERE),
        MINIMAP_FOLLOW_MAP(Group.MINIMAP, "screen.voxymapaddon.settings.minimapfollowsmap", Availability.EVERYWHERE),
        MINIMAP_SCREENS(Group.MINIMAP, "screen.voxymapaddon.settings.minimapscreens", Availability.EVERYWHERE),

        /**
         * These rows use the MinimapInfoLine constructor, so infoLine() is set and radarCategory()
         * and mapOverlay() return null.
         */
        INFO_COORDINATES(Group.INFO, "screen.voxymapaddon.settings.info.coordinates", MinimapInfoLine.COORDINATES),
        INFO_NETHER_COORDINATES(Group.INFO, "screen.voxymapaddon.settings.info.nether_coordinates", MinimapInfoLine.NETHER_COORDINATES),
        INFO_BIOME(Group.INFO, "screen.voxymapaddon.settings.info.biome", MinimapInfoLine.BIOME),
        INFO_LIGHT(Group.INFO, "screen.voxymapaddon.settings.info.light", MinimapInfoLine.LIGHT),
        INFO_TIME(Group.INFO, "screen.voxymapaddon.settings.info.time", MinimapInfoLine.TIME),
        INFO_CHUNK(Group.INFO, "screen.voxymapaddon.settings.info.chunk", MinimapInfoLine.CHUNK),
        INFO_FACING(Group.INFO, "screen.voxymapaddon.settings.info.facing", MinimapInfoLine.FACING),

        /**
         * Plain rows in the RADAR group; only the RADAR_* rows further down carry a RadarCategory.
         */
        PLAYER_ARROW_MODE(Group.RADAR, "screen.voxymapaddon.settings.playerarrow", Availability.EVERYWHERE),
        PLAYER_AVATARS(Group.RADAR, "screen.voxymapaddon.settings.playeravatars", Availability.EVERYWHERE),
        PLAYER_NAMES(Group.RADAR, "screen.voxymapaddon.settings.playernames", Availability.EVERYWHERE),
        MOB_NAMES(Group.RADAR, "screen.voxymapaddon.settings.mobnames", Availability.EVERYWHERE),
        RADAR_ICONS(Group.RADAR, "screen.voxymapaddon.settings.radaricons", Availability.EVERYWHERE),
        MAP_MARKER_SCALE(Group.RADAR, "screen.voxymapaddon.settings.markerscale", Availability.EVERYWHERE),
        MAP_3D_ENTITIES(Group.RADAR, "screen.voxymapaddon.settings.map3dentities", Availability.EVERYWHERE),
        VIEW_DIRECTION(Group.RADAR, "screen.voxymapaddon.settings.viewdirection", Availability.EVERYWHERE),
        /**
         * Built with the RadarCategory constructor, so radarCategory() returns the matching
         * category for these five rows.
         */
        RADAR_PLAYERS(Group.RADAR, "screen.voxymapaddon.settings.radar.players", RadarCategory.PLAYERS),
        RADAR_HOSTILE(Group.RADAR, "screen.voxymapaddon.settings.radar.hostile", RadarCategory.HOSTILE),
        RADAR_NEUTRAL(Group.RADAR, "screen.voxymapaddon.settings.radar.neutral", RadarCategory.NEUTRAL),
        RADAR_PASSIVE(Group.RADAR, "screen.voxymapaddon.settings.radar.passive", RadarCategory.PASSIVE),
        RADAR_ITEMS(Group.RADAR, "screen.voxymapaddon.settings.radar.items", RadarCategory.ITEMS),
        /**
         * The trailing true marks these as server-only, so sections() lists them only when
         * connected to a server with the integration present.
         */
        SERVER_PLAYERS(Group.RADAR, "screen.voxymapaddon.settings.serverplayers", Availability.EVERYWHERE, true),
        SERVER_FLAGS(Group.RADAR, "screen.voxymapaddon.settings.serverflags", Availability.EVERYWHERE, true),

        CHUNK_GRID(Group.OVERLAYS, "screen.voxymapaddon.settings.chunkgrid", Availability.EVERYWHERE),
        /**
         * Built with the MapOverlay constructor, so mapOverlay() is set only for these three
         * overlay rows and not for CHUNK_GRID or SCHEMATICS.
         */
        OVERLAY_SLIME(Group.OVERLAYS, "screen.voxymapaddon.settings.overlay.slime", MapOverlay.SLIME_CHUNKS),
        OVERLAY_LIGHT(Group.OVERLAYS, "screen.voxymapaddon.settings.overlay.light", MapOverlay.SPAWN_LIGHT),
        OVERLAY_BIOMES(Group.OVERLAYS, "screen.voxymapaddon.settings.overlay.biomes", MapOverlay.BIOMES),
        SCHEMATICS(Group.OVERLAYS, "screen.voxymapaddon.settings.schematics", Availability.EVERYWHERE),

        /**
         * Rows in the KEYS group use the key-binding translation keys as labels instead of
         * screen.* keys.
         */
        KEY_OPEN_MAP(Group.KEYS, "key.voxymapaddon.open_map", Availability.EVERYWHERE),
        KEY_MINIMAP_ZOOM(Group.KEYS, "key.voxymapaddon.minimap_zoom", Availability.EVERYWHERE),
        KEY_MINIMAP_ZOOM_IN(Group.KEYS, "key.voxymapaddon.minimap_zoom_in", Availability.EVERYWHERE),
        KEY_MINIMAP_ZOOM_OUT(Group.KEYS, "key.voxymapaddon.minimap_zoom_out", Availability.EVERYWHERE),
        KEY_ADD_WAYPOINT(Group.KEYS, "key.voxymapaddon.add_waypoint", Availability.EVERYWHERE),
        KEY_WAYPOINT_LIST(Group.KEYS, "key.voxymapaddon.waypoint_list", Availability.EVERYWHERE),
        KEY_TEMPORARY_WAYPOINT(Group.KEYS, "key.voxymapaddon.temporary_waypoint", Availability.EVERYWHERE),

        SYNC_ADDRESS(Group.SYNC, "screen.voxymapaddon.settings.sync_address", Availability.IN_WORLD),
        SYNC_PASSWORD(Group.SYNC, "screen.voxymapaddon.settings.sync_password", Availability.IN_WORLD),
        SYNC_STATUS(Group.SYNC, "screen.voxymapaddon.settings.sync_status", Availability.IN_WORLD),
        MAP_SHARE(Group.SYNC, "screen.voxymapaddon.settings.map_share", Availability.IN_MAP),
        MAP_RECEIVE(Group.SYNC, "screen.voxymapaddon.settings.map_receive", Availability.IN_MAP),
        /**
         * Not server-only, so it appears in the map even when offline, as long as the integration
         * is present.
         */
        SERVER_WORLDS(Group.SYNC, "screen.voxymapaddon.settings.worlds", Availability.IN_MAP),
        /**
         * Both IN_WORLD and server-only: it needs a world or map context, a server connection and
         * the integration.
         */
        SERVER_MAP(Group.SYNC, "screen.voxymapaddon.settings.servermap", Availability.IN_WORLD, true),

        DIAGNOSTICS(Group.DIAGNOSTICS, "screen.voxymapaddon.settings.diagnostics", Availability.EVERYWHERE);

        private final Group group;
        private final String labelKey;
        private final Availability availability;
        private final boolean serverOnly;
        /**
         * Null unless the entry was built with the MinimapInfoLine constructor; callers must
         * null-check, and the same goes for radarCategory and mapOverlay.
         */
        private final MinimapInfoLine infoLine;
        private final RadarCategory radarCategory;
        private final MapOverlay mapOverlay;

        /**
         * Every shorter constructor chains down to the seven-argument one, filling in false and
         * nulls for what it doesn't take.
         */
        Entry(Group group, String labelKey, Availability availability) {
            this(group, labelKey, availability, false, null, null);
        }

        Entry(Group group, String labelKey, Availability availability, boolean serverOnly) {
            this(group, labelKey, availability, serverOnly, null, null);
        }

        /**
         * Skips the six-argument form and calls the seven-argument one directly, because only that
         * form carries an overlay.
         */
        Entry(Group group, String labelKey, MapOverlay overlay) {
            this(group, labelKey, Availability.EVERYWHERE, false, null, null, overlay);
        }

        Entry(Group group, String labelKey, MinimapInfoLine line) {
            this(group, labelKey, Availability.EVERYWHERE, false, line, null);
        }

        Entry(Group group, String labelKey, RadarCategory category) {
            this(group, labelKey, Availability.EVERYWHERE, false, null, category);
        }

        /**
         * Leaves the overlay null; the info-line and radar constructors go through here.
         */
        Entry(Group group, String labelKey, Availability availability, boolean serverOnly,
              MinimapInfoLine line, RadarCategory category) {
            this(group, labelKey, availability, serverOnly, line, category, null);
        }

        /**
         * The only constructor that assigns fields; every other path ends here.
         */
        Entry(Group group, String labelKey, Availability availability, boolean serverOnly,
              MinimapInfoLine line, RadarCategory category, MapOverlay overlay) {
            this.group = group;
            this.labelKey = labelKey;
            this.availability = availability;
            this.serverOnly = serverOnly;
            this.infoLine = line;
            this.radarCategory = category;
            this.mapOverlay = overlay;
        }
        public Group group() { return group; }
        public String labelKey() { return labelKey; }
        public Availability availability() { return availability; }
        public boolean serverOnly() { return serverOnly; }
        public MinimapInfoLine infoLine() { return infoLine; }
        public RadarCategory radarCategory() { return radarCategory; }
        public MapOverlay mapOverlay() { return mapOverlay; }
    }

    /**
     * Declaration order is the order sections appear in the menu; titleKey is the translation key
     * for the section heading.
     */
    public enum Group {
        GENERAL("screen.voxymapaddon.settings.group.general"),
        LAYERS("screen.voxymapaddon.settings.group.layers"),
        WAYPOINT_LOOK("screen.voxymapaddon.settings.group.waypointlook"),
        MINIMAP("screen.voxymapaddon.settings.group.minimap"),
        INFO("screen.voxymapaddon.settings.group.info"),
        RADAR("screen.voxymapaddon.settings.group.radar"),
        OVERLAYS("screen.voxymapaddon.settings.group.overlays"),
        KEYS("screen.voxymapaddon.settings.group.keys"),
        SYNC("screen.voxymapaddon.settings.group.sync"),
        DIAGNOSTICS("screen.voxymapaddon.settings.group.diagnostics");

        private final String titleKey;
        Group(String titleKey) { this.titleKey = titleKey; }
        public String titleKey() { return titleKey; }
    }

    /**
     * sections() only builds one with a non-empty, unmodifiable entry list in Entry declaration
     * order.
     */
    public record Section(Group group, List<Entry> entries) {}
}
