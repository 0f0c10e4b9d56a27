package dev.meldario.voxymapaddon.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView;
import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.compat.MinecraftCompat;
import dev.meldario.voxymapaddon.client.integration.LitematicaPlusBridge;
import dev.meldario.voxymapaddon.client.integration.ServerMapIntegration;
import dev.meldario.voxymapaddon.client.map.Map2dEngine;
import dev.meldario.voxymapaddon.client.map.MapDim;
import dev.meldario.voxymapaddon.client.map.MapLayers;
import dev.meldario.voxymapaddon.client.map.MapPlayerScale;
import dev.meldario.voxymapaddon.client.map.MapRenderSettingsGuard;
import dev.meldario.voxymapaddon.client.map.MapScreenshot;
import dev.meldario.voxymapaddon.client.map.MapShareClient;
import dev.meldario.voxymapaddon.client.map.MapShareBounds;
import dev.meldario.voxymapaddon.client.map.MapViewState;
import dev.meldario.voxymapaddon.client.map.MapWeatherOverlay;
import dev.meldario.voxymapaddon.client.map.MapWorlds;
import dev.meldario.voxymapaddon.client.map.MinimapHeads;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.NetherRoofController;
import dev.meldario.voxymapaddon.client.map.PlayerFocus;
import dev.meldario.voxymapaddon.client.map.PlayerViewConeGeometry;
import dev.meldario.voxymapaddon.client.map.ServerRules;
import dev.meldario.voxymapaddon.client.map.TeleportCommand;
import dev.meldario.voxymapaddon.client.map.VoxyBridge;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapPicker;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.map.WaypointDisplay;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WaypointSyncSettings;
import dev.meldario.voxymapaddon.client.nav.Navigator;
import dev.meldario.voxymapaddon.client.nav.Route;
import dev.meldario.voxymapaddon.client.nav.RouteHud;
import dev.meldario.voxymapaddon.client.shapes.ShapeDraft;
import dev.meldario.voxymapaddon.client.shapes.ShapeSampler;
import dev.meldario.voxymapaddon.client.ui.MapDimensionBar;
import dev.meldario.voxymapaddon.client.ui.MapHelpOverlay;
import dev.meldario.voxymapaddon.client.ui.MapModeBar;
import dev.meldario.voxymapaddon.client.ui.MapToolbar;
import dev.meldario.voxymapaddon.client.ui.PromptScreen;
import dev.meldario.voxymapaddon.client.ui.ScaleRuler;
import dev.meldario.voxymapaddon.client.ui.SettingsModel;
import dev.meldario.voxymapaddon.client.ui.SettingsPanel;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.ShapesPanel;
import dev.meldario.voxymapaddon.client.ui.Ui;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The full-screen map: the 2D tile map, or the world itself (drawn by Voxy) seen from the map
 * camera, with the mode bar, the dimension picker, the objects panel, shapes, settings and the help
 * card over it. Dragging moves the view, the wheel zooms, the right button opens the menu at the
 * clicked point; a right drag orbits the 3D camera or selects chunks on the 2D map. The keys are the
 * help card's rows.
 */
public final class MapScreen extends Screen
        implements SettingsModel.Host, MapModeBar.Host, MapDimensionBar.Host, WaypointPanel.Host {

    private static final int MARGIN = 12;
    private static final int GAP = 6;
    private static final int COLUMN_WIDTH = 132;
    private static final int LIST_ROW = 16;
    private static final int COMPASS = 26;

    private static final double MIN_BLOCKS_PER_PIXEL = 0.125, MAX_BLOCKS_PER_PIXEL = 256.0;
    private static final double ZOOM_STEP = 1.25;
    private static final double MAX_PITCH_CONTROL = 1.285;
    private static final double MAX_KEYBOARD_SPEED = 640.0;
    /** One Nether block is eight Overworld blocks, as MinimapInfo.NETHER_SCALE. */
    private static final double NETHER_SCALE = 8.0;
    /** The cave hint holds for 5 s, then fades for 1 s (in client ticks). */
    private static final int CAVE_HINT_TICKS = 100, CAVE_HINT_FADE = 20;
    private static final long MISSING_MAP_MS = 2500L;
    /** A press that moves less than this is a click, not a drag. */
    private static final double CLICK_SLOP = 3.0;

    // Object ids of the objects panel, one prefix per kind.
    private static final String PLAYER = "player:", WAYPOINT = "waypoint:", TERRITORY = "territory:", SCHEMATIC = "schematic:";

    /** A player on the map: from the level, or reported by the server map extension. */
    private record MapPlayer(UUID uuid, String name, double x, double y, double z, boolean self) {
    }

    /** A waypoint marker where it was drawn last frame, for clicks. */
    private record Spot(WaypointManager.Waypoint waypoint, int x, int y) {
    }

    /** The map camera for MapProjection: position, forward, side and up axes, half-view tangents. */
    private record Lens(double x, double y, double z, double fx, double fy, double fz, double sx, double sz,
                        double ux, double uy, double uz, double tanX, double tanY) {
    }

    // The view. NaN until init centres it on the player; SelfTest writes these after opening.
    private double viewCenterX = Double.NaN, viewCenterY, viewCenterZ;
    private double blocksPerPixel = 2.0;
    /** Radians; at PI the 3D camera looks north, like the 2D map. */
    private double viewYaw = Math.PI;
    private double pitchControl = 0.68;
    /** Eased towards by tick() after alignNorth(); NaN when idle. */
    private double alignTo = Double.NaN;

    // Modes, restored from MapViewState so the map reopens as it was left.
    private boolean twoD = MapViewState.twoD || !VoxyPresence.voxy();
    private boolean cave = MapViewState.cave;
    private boolean layers = MapViewState.layers;
    /** A slice is only kept for the level it was set in. */
    private boolean sliceAuto = MapViewState.sliceAuto || !MapViewState.sliceFor(Minecraft.getInstance().level);
    private int sliceY = MapViewState.sliceY;
    /** Client ticks since caves were switched on; -1 while off. */
    private int caveAge = -1;

    /** The level shown instead of the one played in; null for the own one. */
    private MapWorlds.Entry viewed;
    /** When a level without map data was picked (ms), for the notice under the picker. */
    private long missingMapAt;
    /** Selected chunks {minX, minZ, maxX, maxZ}, inclusive; null when none. */
    private int[] selection;
    private int selectionChunkX, selectionChunkZ;

    private boolean settingsOpen;
    private boolean helpOpen;
    private boolean uiHidden;
    private String followId;
    private String selectedId;
    private WaypointManager.Waypoint lastDeleted;
    /** The goto field's text; null while closed. */
    private StringBuilder gotoText;
    /** The waypoint form edited in place on the map; null when none. */
    private WaypointForm form;

    private final MapModeBar modeBar = new MapModeBar(this);
    private final MapDimensionBar dimensionBar = new MapDimensionBar(this);
    private final MapToolbar toolbar = new MapToolbar();
    private final WaypointPanel waypointPanel = new WaypointPanel(this);
    private final ShapesPanel shapes = new ShapesPanel(new ShapesHost());
    private final MapContextMenu contextMenu = new MapContextMenu();
    private SettingsPanel settings;
    /** The player list as drawn last frame: {uuid, x, y, width, height, MapPlayer}. */
    private final List<Object[]> playerListRows = new ArrayList<>();
    private final List<Spot> spots = new ArrayList<>();
    private List<MapPlayer> players = List.of();
    private Lens lens;
    private int compassX = -1, compassY;

    private boolean dragging, rotating, selecting, shaping, moved;
    private double pressX, pressY;
    private long lastFrameNanos;

    public MapScreen() {
        super(Component.translatable("screen.voxymapaddon.map.title"));
    }

    /** The shapes panel's host; its playerY() is a whole block, the objects panel's is not. */
    private final class ShapesHost implements ShapesPanel.Host {
        @Override
        public String worldId() {
            return MapScreen.this.worldId();
        }

        @Override
        public int playerY() {
            return minecraft.player.getBlockY();
        }

        @Override
        public void message(String text) {
            MapScreen.this.message(Component.literal(text));
        }
    }

    @Override
    protected void init() {
        // Running this here, not only in tick, means it has run before the first frame is drawn.
        NetherRoofController.tick(minecraft);
        Map2dEngine.setMapOpen(true);
        MapRenderSettingsGuard.engage(minecraft.options);
        Player player = minecraft.player;
        // Only the first init centres; a resize or a prompt closing keeps the view.
        if (player != null && Double.isNaN(viewCenterX)) {
            viewCenterX = player.getX();
            viewCenterY = player.getY();
            viewCenterZ = player.getZ();
            // The chunks loaded around the player are patched into the map at once.
            Map2dEngine engine = Map2dEngine.get();
            if (engine != null) {
                engine.refreshLoadedChunks();
            }
        }
        if (form != null) {
            layoutForm();
        }
    }

    @Override
    public void tick() {
        NetherRoofController.tick(minecraft);
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        ServerMapIntegration.get().tickMap(minecraft, dimensionId(), worldId());
        if (caveAge >= 0 && caveAge < CAVE_HINT_TICKS + CAVE_HINT_FADE) {
            caveAge++;
        }
        if (!Double.isNaN(alignTo)) {
            viewYaw += (alignTo - viewYaw) * 0.35;
            if (Math.abs(alignTo - viewYaw) < 0.002) {
                viewYaw = alignTo;
                alignTo = Double.NaN;
            }
        }
        syncView();
        // Voxy's environmental fog is off while the 3D view is shown, and back as it was after.
        if (twoD) {
            VoxyBridge.restoreEnvironmentalFogAfterMap();
        } else {
            VoxyBridge.suppressEnvironmentalFogForMap();
        }
    }

    @Override
    public void removed() {
        Map2dEngine.setMapOpen(false);
        Map2dEngine.closeViewed();
        // Also switches the Nether roof cut off. ForeignVoxyView.tick hands Voxy its world back.
        VoxyMapCameraController.deactivate();
        MapLayers.set3D(false, sliceY);
        MapViewState.foreign3D = false;
        MapViewState.viewedKey = null;
        PlayerFocus.mapClosed();
        MapRenderSettingsGuard.release(minecraft.options);
        VoxyBridge.restoreEnvironmentalFogAfterMap();
        SettingsModel.cancelCapture();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return VoxyMapSettings.pauseSingleplayer();
    }

    public boolean isInGameUi() {
        return true;
    }

    // ---- View state ----

    /**
     * Publishes the view for everything drawn outside this screen: the minimap and mixins read
     * MapViewState, the 3D camera, layer cap, Nether roof, foreign world and focus are driven here.
     * Runs every tick and every frame, so reflective writes to the fields take effect either way.
     */
    private void syncView() {
        players = collectPlayers();
        if (followId != null) {
            for (MapPlayer p : players) {
                if (followId.equals(playerId(p))) {
                    viewCenterX = p.x();
                    viewCenterY = p.y();
                    viewCenterZ = p.z();
                }
            }
        }
        if (sliceAuto) {
            // The same auto slice as MapViewState.effectiveSlice.
            sliceY = (int) Math.floor(minecraft.player.getY()) + (layers ? 1 : 3);
        }
        MapViewState.twoD = twoD;
        MapViewState.cave = cave;
        MapViewState.layers = layers;
        MapViewState.sliceY = sliceY;
        MapViewState.sliceAuto = sliceAuto;
        MapViewState.level = minecraft.level;
        MapViewState.viewedKey = viewed == null ? null : viewed.key();
        if (twoD) {
            VoxyMapCameraController.deactivate();
            MapLayers.set3D(false, sliceY);
            MapViewState.foreign3D = false;
            return;
        }
        // Player focus lets the camera come closer than the usual zoom limit.
        VoxyMapCameraController.closeUp(PlayerFocus.enabled());
        VoxyMapCameraController.update(minecraft, viewCenterX, viewCenterY, viewCenterZ, viewYaw, pitchControl, blocksPerPixel);
        NetherRoofController.updateViewContext(minecraft, viewCenterX, viewCenterY, viewCenterZ, blocksPerPixel,
                Math.min(width, height));
        ForeignVoxyView.show(viewed == null ? null : viewed.key(), viewCenterX, viewCenterZ);
        MapViewState.foreign3D = viewed != null && viewed.key().equals(ForeignVoxyView.shown());
        MapLayers.set3D(layers && layersEnabled(), sliceY);
        // The cap covers what the tilted camera can see: twice the screen at the centre's scale.
        double reach = Math.max(512.0, blocksPerPixel * Math.max(width, height) * 2.0);
        MapLayers.setView(viewCenterX, viewCenterZ, blocksPerPixel,
                new double[] {viewCenterX - reach, viewCenterZ - reach, viewCenterX + reach, viewCenterZ + reach});
        UUID target = PlayerFocus.target();
        MapPlayer focus = null;
        for (MapPlayer p : players) {
            if (viewed == null && (target == null ? p.self() : target.equals(p.uuid()))) {
                focus = p;
            }
        }
        // publish takes the body centre, 0.9 above the feet.
        PlayerFocus.publish(focus != null, focus == null ? 0 : focus.x(), focus == null ? 0 : focus.y() + 0.9,
                focus == null ? 0 : focus.z());
    }

    /** The own player first, then the others the radar may show, then the server's. */
    private List<MapPlayer> collectPlayers() {
        Player self = minecraft.player;
        List<MapPlayer> out = new ArrayList<>();
        Set<UUID> uuids = new HashSet<>();
        Set<String> names = new HashSet<>();
        out.add(new MapPlayer(self.getUUID(), self.getName().getString(), self.getX(), self.getY(), self.getZ(), true));
        uuids.add(self.getUUID());
        names.add(self.getName().getString().toLowerCase(Locale.ROOT));
        for (Player p : minecraft.level.players()) {
            if (p == self || !ServerRules.radarAllowed() || p.isInvisibleTo(self)) {
                continue;
            }
            out.add(new MapPlayer(p.getUUID(), p.getName().getString(), p.getX(), p.getY(), p.getZ(), false));
            uuids.add(p.getUUID());
            names.add(p.getName().getString().toLowerCase(Locale.ROOT));
        }
        for (ServerMapIntegration.RemotePlayer r : ServerMapIntegration.get().remotePlayers(dimensionId(), uuids, names)) {
            out.add(new MapPlayer(r.uuid(), r.name(), r.x(), r.y(), r.z(), false));
        }
        return out;
    }

    private static String playerId(MapPlayer p) {
        return PLAYER + (p.uuid() != null ? p.uuid() : p.name());
    }

    /** The engine of the level on screen. */
    private Map2dEngine engine() {
        return viewed == null ? Map2dEngine.get() : Map2dEngine.view(viewed.key());
    }

    private String dimensionId() {
        return minecraft.level.dimension().identifier().toString();
    }

    private Identifier dimensionOf(MapWorlds.Entry entry) {
        return entry == null ? minecraft.level.dimension().identifier() : entry.key().dimension();
    }

    /** The factor for x and z from one dimension to another, as WaypointText.scaleFactor. */
    static double scale(Identifier from, Identifier to) {
        double f = Level.NETHER.identifier().equals(from) ? NETHER_SCALE : 1.0;
        return Level.NETHER.identifier().equals(to) ? f / NETHER_SCALE : f;
    }

    /** The 2D tile variant: the plain slice with layers, the cave slice in caves, or the surface. */
    private int variant() {
        if (layers && layersEnabled()) {
            return sliceY;
        }
        return cave && layersEnabled() ? Map2dEngine.caveVariant(sliceY) : Map2dEngine.SURFACE;
    }

    /** The standing height on the 2D map's surface, the view centre's height where it is unknown. */
    private double groundY(double x, double z) {
        double top = engine().tiles().topAt(x, z);
        return Double.isNaN(top) ? viewCenterY : top + 1.0;
    }

    private void centerOn(double x, double z, double y) {
        followId = null;
        viewCenterX = x;
        viewCenterY = y;
        viewCenterZ = z;
    }

    private double worldX(double screenX) {
        return viewCenterX + (screenX - width / 2.0) * blocksPerPixel;
    }

    private double worldZ(double screenY) {
        return viewCenterZ + (screenY - height / 2.0) * blocksPerPixel;
    }

    private void message(Component text) {
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(text);
        }
    }

    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    // ---- Drawing ----

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // In 3D the world seen by the map camera is the background.
        if (twoD) {
            graphics.fill(0, 0, width, height, 0xFF0D0D10);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The screen closes itself if the player or level has gone.
        if (minecraft.player == null || minecraft.level == null) {
            onClose();
            return;
        }
        MapScreenshot.captureIfDue(minecraft);
        moveWithKeyboard();
        syncView();
        lens = twoD ? null : lens();
        if (twoD) {
            engine().tiles().draw(graphics, width, height, viewCenterX, viewCenterZ, blocksPerPixel, variant());
            drawFlatOverlays(graphics);
            if (viewed == null) {
                MapWeatherOverlay.extract(graphics, minecraft, width, height, viewCenterX, viewCenterY, viewCenterZ);
            }
        }
        spots.clear();
        if (viewed == null) {
            drawRoute(graphics);
            drawWaypoints(graphics, mouseX, mouseY);
            drawPlayers(graphics, mouseX, mouseY);
        }
        if (form != null) {
            double[] at = screenOf(form.previewPosition());
            if (at != null) {
                WaypointIcons.drawCentered(graphics, font, (int) Math.round(at[0]), (int) Math.round(at[1]), 11,
                        form.color(), "+");
            }
        }
        // The screenshot's frame with markers: the map and its markers only.
        if (MapScreenshot.markersOnlyFrame()) {
            return;
        }
        if (!uiHidden) {
            drawHud(graphics, mouseX, mouseY, partialTick);
        }
        if (form != null) {
            form.extractPanel(graphics, font);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (form != null) {
            form.extractOverlay(graphics, font);
        }
        if (!uiHidden) {
            // The dimension menu goes on top of the rest; settings, help and menus over it.
            dimensionBar.renderList(graphics, mouseX, mouseY, 1.0F);
            if (settingsOpen) {
                int panelWidth = Math.min(380, width - 24);
                settingsPanel().render(graphics, mouseX, mouseY, width - panelWidth - MARGIN, MARGIN, panelWidth,
                        height - MARGIN * 2, 1.0F);
            }
            if (helpOpen) {
                MapHelpOverlay.draw(graphics, width, height, 1.0F);
            }
            contextMenu.render(graphics, font, mouseX, mouseY);
            toolbar.renderTooltip(graphics, width, height);
        }
        // The text input manager is active only while a field has focus.
        if (typing()) {
            minecraft.textInputManager().startTextInput(this);
        } else {
            minecraft.textInputManager().stopTextInput(this);
        }
    }

    /** The controls over the map; the panels that draw over everything come after the widgets. */
    private void drawHud(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        UiStyle st = UiStyles.current();
        int below = dimensionBar.render(g, mouseX, mouseY, MARGIN, MARGIN, 1.0F);
        if (System.currentTimeMillis() - missingMapAt < MISSING_MAP_MS) {
            st.text(g, font, t("screen.voxymapaddon.dimension.no_map"), MARGIN, below + 4, Ui.DANGER, 1.0F);
        }

        VoxyMapSettings.MapSidePosition side = VoxyMapSettings.mapToolsPosition();
        int columnX = side == VoxyMapSettings.MapSidePosition.LEFT ? MARGIN : width - MARGIN - COLUMN_WIDTH;
        int top = side == VoxyMapSettings.MapSidePosition.LEFT ? below + GAP : MARGIN;
        MapToolbar.Button active = settingsOpen ? MapToolbar.Button.SETTINGS : helpOpen ? MapToolbar.Button.HELP : null;
        toolbar.render(g, mouseX, mouseY, columnX, top, ServerMapIntegration.get().worldsAvailable(), false, active, 1.0F);
        int columnBottom = top + MapToolbar.SIZE;
        if (side != VoxyMapSettings.MapSidePosition.OFF) {
            columnBottom = modeBar.render(g, mouseX, mouseY, columnX, columnBottom + GAP, COLUMN_WIDTH, 1.0F);
        }
        compassX = switch (VoxyMapSettings.mapCompassPosition()) {
            case UNDER_TOOLS -> columnX;
            case TOP_LEFT -> MARGIN + COLUMN_WIDTH + GAP;
            case TOP_RIGHT, BOTTOM_RIGHT -> width - MARGIN - COMPASS;
            case OFF -> -1;
        };
        compassY = switch (VoxyMapSettings.mapCompassPosition()) {
            case UNDER_TOOLS -> columnBottom + GAP;
            case BOTTOM_RIGHT -> height - MARGIN - COMPASS - 24;
            default -> MARGIN;
        };
        if (compassX >= 0) {
            drawCompass(g, st);
        }

        // The shapes panel takes the side the tools leave free.
        int shapesWidth = Math.min(220, width / 3);
        shapes.render(g, mouseX, mouseY, side == VoxyMapSettings.MapSidePosition.LEFT ? width - MARGIN - shapesWidth : MARGIN,
                below + GAP, shapesWidth, height - below - GAP - MARGIN, 1.0F);
        drawPlayerList(g, mouseX, mouseY, st);
        ScaleRuler.draw(g, width - MARGIN, height - MARGIN, blocksPerPixel, !twoD, 1.0F);
        if (twoD && VoxyMapSettings.mapCoordinatesShown()) {
            double x = worldX(mouseX);
            double z = worldZ(mouseY);
            double top2d = engine().tiles().topAt(x, z);
            String at = (int) Math.floor(x) + (Double.isNaN(top2d) ? "" : ", " + (int) top2d) + ", " + (int) Math.floor(z);
            st.centered(g, font, at, width / 2, height - MARGIN - 8, st.color(UiStyle.Role.TEXT), 1.0F);
        }
        if (gotoText != null) {
            int fieldWidth = 160;
            int fieldX = (width - fieldWidth) / 2;
            st.field(g, fieldX, MARGIN, fieldWidth, 18, 1.0F, 1.0F);
            String caret = System.currentTimeMillis() / 450 % 2 == 0 ? "_" : "";
            st.text(g, font, "X Z: " + gotoText + caret, fieldX + 5, MARGIN + 5, st.color(UiStyle.Role.TEXT), 1.0F);
        }
        float hint = twoD && cave ? caveHint() : 0.0F;
        if (hint > 0.0F) {
            String text = t("screen.voxymapaddon.mode.cave") + " \u00b7 Y " + sliceY;
            int textWidth = font.width(text) + 16;
            st.card(g, (width - textWidth) / 2, MARGIN + 26, textWidth, 20, hint);
            st.centered(g, font, text, width / 2, MARGIN + 32, st.color(UiStyle.Role.TEXT), hint);
        }
        // Last, so the dropdown lies over the rest of the HUD.
        waypointPanel.setAnchor(MARGIN, below, COLUMN_WIDTH);
        waypointPanel.render(g, mouseX, mouseY, partialTick, width, height);
    }

    /** A needle towards north; a click on it turns the 3D view back north. */
    private void drawCompass(GuiGraphicsExtractor g, UiStyle st) {
        if (st.vanilla()) {
            st.popup(g, compassX, compassY, COMPASS, COMPASS, 1.0F);
        } else {
            st.card(g, compassX, compassY, COMPASS, COMPASS, 1.0F);
        }
        double angle = northAngle();
        int cx = compassX + COMPASS / 2;
        int cy = compassY + COMPASS / 2;
        segment(g, cx, cy, cx + Math.sin(angle) * 6.0, cy - Math.cos(angle) * 6.0, Ui.DANGER);
        st.centered(g, font, "N", cx + (int) Math.round(Math.sin(angle) * 8.0),
                cy - 4 - (int) Math.round(Math.cos(angle) * 8.0), st.color(UiStyle.Role.TEXT), 1.0F);
    }

    /** The players of this level at the chosen side, rebuilding playerListRows for clicks. */
    private void drawPlayerList(GuiGraphicsExtractor g, int mouseX, int mouseY, UiStyle st) {
        playerListRows.clear();
        VoxyMapSettings.MapPlayerListMode mode = VoxyMapSettings.mapPlayerListPosition();
        if (viewed != null || !mode.shown(MinimapHeads.isTabDown(minecraft))) {
            return;
        }
        int w = 0;
        for (MapPlayer p : players) {
            w = Math.max(w, font.width(p.name()));
        }
        w += 26;
        int x = mode.rightSide() ? width - MARGIN - w : MARGIN;
        // On the right it stays clear of the scale ruler.
        int y = height - MARGIN - players.size() * LIST_ROW - (mode.rightSide() ? 24 : 0);
        box(g, x - 2, y - 2, w + 4, players.size() * LIST_ROW + 4);
        for (MapPlayer p : players) {
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + LIST_ROW;
            st.rowHover(g, x, y, w, LIST_ROW, over ? 1.0F : 0.0F, 1.0F);
            Identifier skin = PlayerHeadIcon.resolveSkinTexture(minecraft, p.uuid());
            if (skin != null) {
                PlayerHeadIcon.draw(g, skin, x + 4, y + 4, 8, 0xFFFFFFFF);
            } else {
                MinimapRenderer.drawDot(g, x + 8, y + 8, 3, PlayerHeadPalette.playerAccent(minecraft, p.uuid(), p.name(), p.self()));
            }
            boolean hidden = VoxyMapSettings.playerHidden(p.uuid());
            st.text(g, font, p.name(), x + 18, y + 4, st.color(hidden ? UiStyle.Role.FAINT : UiStyle.Role.TEXT), 1.0F);
            playerListRows.add(new Object[] {p.uuid(), x, y, w, LIST_ROW, p});
            y += LIST_ROW;
        }
    }

    /** The 2D map's own layers: chunk grid, territories, placements, the selection and the shape draft. */
    private void drawFlatOverlays(GuiGraphicsExtractor g) {
        if (VoxyMapSettings.chunkGridEnabled() && 16.0 / blocksPerPixel >= 6.0) {
            for (double x = Math.floor(worldX(0) / 16.0) * 16.0; screenX(x) < width; x += 16.0) {
                int sx = (int) Math.round(screenX(x));
                g.fill(sx, 0, sx + 1, height, 0x22FFFFFF);
            }
            for (double z = Math.floor(worldZ(0) / 16.0) * 16.0; screenY(z) < height; z += 16.0) {
                int sy = (int) Math.round(screenY(z));
                g.fill(0, sy, width, sy + 1, 0x22FFFFFF);
            }
        }
        if (viewed == null) {
            for (ServerMapIntegration.Territory t : ServerMapIntegration.get().territories(worldId(), dimensionId())) {
                List<double[]> outline = t.outline();
                for (int i = 0; i < outline.size(); i++) {
                    double[] a = outline.get(i);
                    double[] b = outline.get((i + 1) % outline.size());
                    segment(g, screenX(a[0]), screenY(a[1]), screenX(b[0]), screenY(b[1]), 0xFF000000 | t.color());
                }
            }
            if (VoxyMapSettings.schematicsEnabled()) {
                for (LitematicaPlusBridge.Placement p : LitematicaPlusBridge.placements()) {
                    // As FlatMapRenderer: bounds are inclusive, clamped just outside the screen.
                    int x0 = (int) Math.round(Math.max(screenX(p.minX()), -2));
                    int x1 = (int) Math.round(Math.min(screenX(p.maxX() + 1.0), width + 2));
                    int y0 = (int) Math.round(Math.max(screenY(p.minZ()), -2));
                    int y1 = (int) Math.round(Math.min(screenY(p.maxZ() + 1.0), height + 2));
                    if (p.shown() && x1 > x0 && y1 > y0) {
                        g.outline(x0, y0, x1 - x0, y1 - y0, schematicColor(p));
                    }
                }
            }
        }
        if (selection != null) {
            int x0 = (int) Math.round(Math.max(screenX(selection[0] * 16), -2));
            int y0 = (int) Math.round(Math.max(screenY(selection[1] * 16), -2));
            int x1 = (int) Math.round(Math.min(screenX((selection[2] + 1) * 16), width + 2));
            int y1 = (int) Math.round(Math.min(screenY((selection[3] + 1) * 16), height + 2));
            g.fill(x0, y0, x1, y1, Ui.SELECT_FILL);
            g.outline(x0, y0, x1 - x0, y1 - y0, Ui.SELECT_EDGE);
        }
        ShapeDraft draft = shapes.isOpen() ? shapes.draft() : null;
        if (draft != null && draft.sampled != null) {
            List<ShapeSampler.Point> points = draft.sampled.points();
            for (int i = 0; i < points.size(); i++) {
                ShapeSampler.Point p = points.get(i);
                MinimapRenderer.drawDot(g, (int) Math.round(screenX(p.x() + 0.5)), (int) Math.round(screenY(p.z() + 0.5)),
                        1, 0xFF000000 | draft.colorFor(i, points.size()));
            }
        }
    }

    /** As the minimap draws placements. */
    private static int schematicColor(LitematicaPlusBridge.Placement p) {
        return p.selected() ? 0xFF00E5FF : 0xCC2FC7FF;
    }

    /** The planned route, as the minimap draws it: each leg in the colour of the point it leaves. */
    private void drawRoute(GuiGraphicsExtractor g) {
        List<Route.Point> line = Navigator.polyline();
        double[] prev = null;
        Route.Point from = null;
        for (Route.Point p : line) {
            double[] at = screenOf(new double[] {p.x(), p.y(), p.z()});
            if (prev != null && at != null) {
                segment(g, prev[0], prev[1], at[0], at[1], RouteHud.color(from));
            }
            prev = at;
            from = p;
        }
    }

    /** The waypoints shown on the map, named when selected or under the pointer. */
    private void drawWaypoints(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String world = worldId();
        if (world == null || !VoxyMapSettings.waypointsEnabled()) {
            return;
        }
        for (WaypointManager.Waypoint w : WaypointManager.visibleForWorld(world, WaypointDisplay.Surface.MAP)) {
            double[] at = screenOf(new double[] {w.x(), w.y(), w.z()});
            if (!onScreen(at)) {
                continue;
            }
            int x = (int) Math.round(at[0]);
            int y = (int) Math.round(at[1]);
            boolean selected = (WAYPOINT + w.id()).equals(selectedId);
            if (selected) {
                g.fill(x - 7, y - 7, x + 7, y + 7, Ui.SELECT_EDGE);
            }
            WaypointIcons.drawCentered(g, font, x, y, 9, w.color(), w.initial());
            if (selected || Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6) {
                label(g, w.name(), x, y + 8);
            }
            spots.add(new Spot(w, x, y));
        }
    }

    /**
     * Other players first, the own marker (first in the list) last so it sits on top. Names whose
     * labels would collide are listed together in one box.
     */
    private void drawPlayers(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        boolean tabDown = MinimapHeads.isTabDown(minecraft);
        List<PlayerMarkerClusterer.Marker> markers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MapPlayer p : players.subList(1, players.size())) {
            double[] at = screenOf(new double[] {p.x(), p.y(), p.z()});
            if (VoxyMapSettings.playerHidden(p.uuid()) || !onScreen(at)) {
                continue;
            }
            int x = (int) Math.round(at[0]);
            int y = (int) Math.round(at[1]);
            int size = markerSize(p);
            Identifier skin = PlayerHeadIcon.resolveSkinTexture(minecraft, p.uuid());
            int accent = PlayerHeadPalette.playerHeadOutline(minecraft, p.uuid(), p.name(), false);
            if (skin != null) {
                g.fill(x - size / 2 - 1, y - size / 2 - 1, x + size / 2 + 1, y + size / 2 + 1, accent);
                PlayerHeadIcon.draw(g, skin, x - size / 2, y - size / 2, size, 0xFFFFFFFF);
            } else {
                MinimapRenderer.drawDot(g, x, y, size / 2, accent);
            }
            boolean hovered = Math.abs(mouseX - x) <= size && Math.abs(mouseY - y) <= size;
            if (VoxyMapSettings.playerNamesMode().shown(tabDown, hovered)) {
                markers.add(new PlayerMarkerClusterer.Marker(x, y - size / 2 - 10, font.width(p.name()) + 6));
                names.add(p.name());
            }
        }
        for (PlayerMarkerClusterer.Cluster c : PlayerMarkerClusterer.cluster(markers, 8, 12, 4)) {
            if (c.memberIndexes().size() == 1) {
                label(g, names.get(c.memberIndexes().getFirst()), c.anchorX(), c.anchorY());
                continue;
            }
            int w = 0;
            for (int i : c.memberIndexes()) {
                w = Math.max(w, font.width(names.get(i)));
            }
            w += 8;
            int h = c.memberIndexes().size() * 11 + 3;
            int bx = ClusterLayout.clampOrigin(c.anchorX() - w / 2, w, width, 4);
            int by = ClusterLayout.clampOrigin(c.anchorY() + 9 - h, h, height, 4);
            box(g, bx, by, w, h);
            int ty = by + 2;
            for (int i : c.memberIndexes()) {
                g.text(font, names.get(i), bx + 4, ty, 0xFFE8E8EC);
                ty += 11;
            }
        }
        MapPlayer self = players.getFirst();
        double[] at = screenOf(new double[] {self.x(), self.y(), self.z()});
        if (!onScreen(at)) {
            return;
        }
        if (twoD) {
            // As FlatMapRenderer: the view cone when enabled, then the arrow.
            float yaw = minecraft.player.getYHeadRot();
            if (VoxyMapSettings.viewCones().self()) {
                MinimapRenderer.drawFacingIndicator(g, (int) Math.round(at[0]), (int) Math.round(at[1]), yaw);
            }
            MinimapRenderer.drawDirectionalArrow(g, (float) at[0], (float) at[1], PlayerViewConeGeometry.directionX(yaw),
                    PlayerViewConeGeometry.directionZ(yaw), 5.2F, 0xFF55E7FF, 0xFF0A0A12);
        } else {
            int size = markerSize(self);
            int x = (int) Math.round(at[0]);
            int y = (int) Math.round(at[1]);
            boolean van = UiStyles.current().vanilla();
            g.fill(x - size / 2 - 1, y - size / 2 - 1, x + size / 2 + 1, y + size / 2 + 1, van ? 0xFF000000 : 0xF40D0D10);
            g.fill(x - size / 2, y - size / 2, x + size / 2, y + size / 2, van ? 0xFFFFFFFF : 0xFF4FA3FF);
        }
    }

    /** 8 px on the 2D map; in 3D the player's height on screen, within 12 to 32 px. */
    private int markerSize(MapPlayer p) {
        if (twoD) {
            return 8;
        }
        return (int) Mth.clamp(MapPlayerScale.pixels(p.x(), p.y(), p.z()), MapPlayerScale.MIN_PIXELS, 32.0);
    }

    /** The label drawn centred on x, as WindowMapScreen's markers. */
    private void label(GuiGraphicsExtractor g, String name, int x, int y) {
        UiStyle st = UiStyles.current();
        int labelWidth = font.width(name);
        int labelX = x - labelWidth / 2;
        if (st.vanilla()) {
            st.nameplate(g, font, name, labelX, y, 0xFFFFFFFF, 1.0F);
        } else {
            box(g, labelX - 3, y - 2, labelWidth + 6, 12);
            g.text(font, name, labelX, y, 0xFFE8E8EC);
        }
    }

    private void box(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        UiStyle st = UiStyles.current();
        if (st.vanilla()) {
            st.popup(g, x, y, w, h, 1.0F);
        } else {
            Shape.fill(g, x, y, w, h, 3.0F, 0xF0121215);
            Shape.stroke(g, x, y, w, h, 3.0F, 1.0F, 0x40FFFFFF);
        }
    }

    /** A line clipped to the screen, one pixel wide. */
    private void segment(GuiGraphicsExtractor g, double x1, double y1, double x2, double y2, int color) {
        double[] c = MapProjection.clipLine(x1, y1, x2, y2, width, height);
        if (c == null) {
            return;
        }
        double dx = c[2] - c[0];
        double dy = c[3] - c[1];
        // As MinimapRenderer.drawLine: a fill rotated along the line.
        g.pose().pushMatrix();
        g.pose().translate((float) c[0], (float) c[1]);
        g.pose().rotate((float) Math.atan2(dy, dx));
        g.fill(0, 0, (int) Math.ceil(Math.hypot(dx, dy)) + 1, 1, color);
        g.pose().popMatrix();
    }

    private double screenX(double x) {
        return width / 2.0 + (x - viewCenterX) / blocksPerPixel;
    }

    private double screenY(double z) {
        return height / 2.0 + (z - viewCenterZ) / blocksPerPixel;
    }

    /** Where a world point {x, y, z} is drawn; null when it is behind the 3D camera. */
    private double[] screenOf(double[] p) {
        if (twoD) {
            return new double[] {screenX(p[0]), screenY(p[2])};
        }
        MapProjection.Point at = MapProjection.project(p[0], p[1], p[2], lens.x(), lens.y(), lens.z(),
                lens.fx(), lens.fy(), lens.fz(), lens.sx(), lens.sz(), lens.ux(), lens.uy(), lens.uz(),
                lens.tanX(), lens.tanY(), width, height);
        return at == null ? null : new double[] {at.fx(), at.fy()};
    }

    private boolean onScreen(double[] at) {
        return at != null && at[0] >= 0 && at[0] < width && at[1] >= 0 && at[1] < height;
    }

    /**
     * The map camera's axes. MapProjection puts a positive side offset left of the centre, so its
     * side axis is (cos yaw, sin yaw), the direction keyboard strafing moves in.
     */
    private Lens lens() {
        double yaw = Math.toRadians(VoxyMapCameraController.cameraYaw());
        double pitch = Math.toRadians(VoxyMapCameraController.cameraPitch());
        double tanY = Math.tan(Math.toRadians(VoxyMapCameraController.fov()) / 2.0);
        return new Lens(VoxyMapCameraController.cameraX(), VoxyMapCameraController.cameraY(), VoxyMapCameraController.cameraZ(),
                -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch),
                Math.cos(yaw), Math.sin(yaw),
                -Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch),
                tanY * width / Math.max(1, height), tanY);
    }

    // ---- Input ----

    /** Keyboard panning as WindowMapScreen's; in 3D the movement is relative to the camera yaw. */
    private void moveWithKeyboard() {
        long now = System.nanoTime();
        // The first frame assumes 1/60 s; later frames are capped at 0.08 s so a stall cannot jump.
        double dt = lastFrameNanos == 0L ? 1.0 / 60.0 : Math.min(0.08, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;
        double forward = (keyDown(26) || keyDown(82) ? 1.0 : 0.0) - (keyDown(22) || keyDown(81) ? 1.0 : 0.0);
        double strafe = (keyDown(4) || keyDown(80) ? 1.0 : 0.0) - (keyDown(7) || keyDown(79) ? 1.0 : 0.0);
        double length = Math.hypot(forward, strafe);
        // Letters typed into a field must not move the map.
        if (length == 0.0 || dragging || typing()) {
            return;
        }
        forward /= Math.max(1.0, length);
        strafe /= Math.max(1.0, length);
        followId = null;
        double boost = keyDown(225) || keyDown(229) ? 2.5 : 1.0;
        double speed = Math.min(MAX_KEYBOARD_SPEED, Math.max(12.0, blocksPerPixel * 76.0))
                * boost * VoxyMapSettings.cameraSpeedMultiplier() * dt;
        if (!twoD) {
            // At yaw 0, forward raises Z and strafe raises X.
            viewCenterX += (-Math.sin(viewYaw) * forward + Math.cos(viewYaw) * strafe) * speed;
            viewCenterZ += (Math.cos(viewYaw) * forward + Math.sin(viewYaw) * strafe) * speed;
        } else {
            viewCenterX -= strafe * speed;
            viewCenterZ -= forward * speed;
        }
    }

    private static boolean keyDown(int key) {
        return InputConstants.isKeyDown(key);
    }

    /**
     * Topmost first: the menu, the form, the help and settings cards, the picker, the panels, the
     * bars, the toolbar, the compass and the player list; what is left goes to the map.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x();
        double y = event.y();
        int button = event.button();
        if (contextMenu.click(x, y)) {
            return true;
        }
        if (form != null && form.contains(x, y)) {
            return super.mouseClicked(event, doubleClick);
        }
        // While the form is open the map only pans and places its waypoint.
        if (!uiHidden && form == null) {
            if (helpOpen) {
                helpOpen = false;
                return true;
            }
            if (settingsOpen && (settingsPanel().mouseClicked(x, y, button) || settingsPanel().contains(x, y))) {
                return true;
            }
            if (button == 1 && dimensionBar.mouseClicked(x, y)) {
                return true;
            }
            if (waypointPanel.mouseClicked(x, y, button) || shapes.mouseClicked(x, y, button)
                    || modeBar.mouseClicked(x, y, button)) {
                return true;
            }
            MapToolbar.Button tool = toolbar.at(x, y);
            if (tool != null) {
                if (button == 1) {
                    switch (tool) {
                        case SETTINGS -> toggleSettings();
                        case WORLDS -> openWorlds();
                        case HELP -> helpOpen = true;
                        default -> {
                        }
                    }
                    UiStyles.current().click();
                }
                return true;
            }
            if (compassX >= 0 && x >= compassX && x < compassX + COMPASS && y >= compassY && y < compassY + COMPASS) {
                alignNorth();
                UiStyles.current().click();
                return true;
            }
            for (Object[] row : playerListRows) {
                int rx = (int) row[1];
                int ry = (int) row[2];
                if (x >= rx && x < rx + (int) row[3] && y >= ry && y < ry + (int) row[4]) {
                    MapPlayer p = (MapPlayer) row[5];
                    if (button == 3) {
                        openPlayerMenu(x, y, p);
                    } else {
                        centerOn(p.x(), p.z(), p.y());
                    }
                    return true;
                }
            }
        }
        pressX = x;
        pressY = y;
        moved = false;
        if (button == 1) {
            // The shape tools take the pointer unless the pan tool is chosen.
            shaping = twoD && shapes.mapPointer((int) Math.floor(worldX(x)), (int) Math.floor(worldZ(y)));
            dragging = !shaping;
            return true;
        }
        if (button == 3) {
            rotating = !twoD;
            selecting = twoD;
            selectionChunkX = Math.floorDiv((int) Math.floor(worldX(x)), 16);
            selectionChunkZ = Math.floorDiv((int) Math.floor(worldZ(y)), 16);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x();
        double y = event.y();
        // Every bar and panel sees the release, so their drags and pressed buttons end.
        boolean panels = modeBar.mouseReleased() | shapes.mouseReleased(x, y)
                | (settingsOpen && settingsPanel().mouseReleased(x, y, event.button()));
        if (event.button() == 1 && (dragging || shaping)) {
            // A click without a drag places the form's waypoint, or picks the waypoint there.
            if (dragging && !moved && form != null) {
                pointAt(x, y, p -> {
                    if (form != null) form.moveTo(p[0], p[1], p[2]);
                });
            } else if (dragging && !moved) {
                selectedId = null;
                for (Spot spot : spots) {
                    if (Math.abs(spot.x() - x) <= 6 && Math.abs(spot.y() - y) <= 6) {
                        selectedId = WAYPOINT + spot.waypoint().id();
                    }
                }
            }
            dragging = false;
            shaping = false;
            return true;
        }
        if (event.button() == 3 && (rotating || selecting)) {
            if (!moved) {
                pointAt(x, y, p -> openMapMenu(x, y, p));
            } else if (selecting) {
                openSelectionMenu(x, y);
            }
            rotating = false;
            selecting = false;
            return true;
        }
        return panels || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        double x = event.x();
        double y = event.y();
        if (modeBar.mouseDragged(x, y) || shapes.mouseDragged(x, y)) {
            return true;
        }
        moved |= Math.hypot(x - pressX, y - pressY) > CLICK_SLOP;
        if (shaping) {
            shapes.mapPointer((int) Math.floor(worldX(x)), (int) Math.floor(worldZ(y)));
            return true;
        }
        if (rotating) {
            alignTo = Double.NaN;
            viewYaw += deltaX * 0.010;
            pitchControl = Mth.clamp(pitchControl + deltaY * 0.006, 0.0, MAX_PITCH_CONTROL);
            return true;
        }
        if (selecting) {
            if (moved) {
                int cx = Math.floorDiv((int) Math.floor(worldX(x)), 16);
                int cz = Math.floorDiv((int) Math.floor(worldZ(y)), 16);
                selection = new int[] {Math.min(cx, selectionChunkX), Math.min(cz, selectionChunkZ),
                        Math.max(cx, selectionChunkX), Math.max(cz, selectionChunkZ)};
            }
            return true;
        }
        if (dragging) {
            followId = null;
            if (twoD) {
                viewCenterX -= deltaX * blocksPerPixel;
                viewCenterZ -= deltaY * blocksPerPixel;
            } else {
                // As WindowMapScreen: the ground point under the cursor stays under the cursor.
                double depth = Math.sqrt(square(VoxyMapCameraController.cameraX() - viewCenterX)
                        + square(VoxyMapCameraController.cameraY() - viewCenterY)
                        + square(VoxyMapCameraController.cameraZ() - viewCenterZ));
                double ahead = 2.0 * depth * Math.tan(Math.toRadians(VoxyMapCameraController.fov()) / 2.0) / height;
                double beside = ahead / Math.max(0.2, Math.sin(Math.toRadians(VoxyMapCameraController.cameraPitch())));
                viewCenterX += Math.cos(viewYaw) * deltaX * ahead - Math.sin(viewYaw) * deltaY * beside;
                viewCenterZ += Math.sin(viewYaw) * deltaX * ahead + Math.cos(viewYaw) * deltaY * beside;
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    private static double square(double value) {
        return value * value;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (contextMenu.isOpen()) {
            return true;
        }
        if (!uiHidden) {
            if (settingsOpen && settingsPanel().contains(mouseX, mouseY)) {
                settingsPanel().mouseScrolled(mouseX, mouseY, scrollY);
                return true;
            }
            if (dimensionBar.scrolled(mouseX, mouseY, scrollY) || waypointPanel.mouseScrolled(mouseX, mouseY, scrollY)
                    || shapes.mouseScrolled(mouseX, mouseY, scrollY) || modeBar.scrolled(mouseX, mouseY, scrollY)) {
                return true;
            }
        }
        // A purely horizontal scroll is consumed without zooming.
        if (scrollY != 0.0) {
            zoom(scrollY, mouseX, mouseY);
        }
        return true;
    }

    /**
     * 2D zooms by 1.25 a notch about the pointer; 3D by 0.82 a notch, down to the camera's limit,
     * which is closer with player focus on.
     */
    private void zoom(double notches, double mouseX, double mouseY) {
        if (!twoD) {
            blocksPerPixel = Mth.clamp(blocksPerPixel * Math.pow(0.82, notches),
                    VoxyMapCameraController.minBlocksPerPixel(), MAX_BLOCKS_PER_PIXEL);
            return;
        }
        double anchorX = worldX(mouseX);
        double anchorZ = worldZ(mouseY);
        blocksPerPixel = Mth.clamp(blocksPerPixel / Math.pow(ZOOM_STEP, notches), MIN_BLOCKS_PER_PIXEL, MAX_BLOCKS_PER_PIXEL);
        // Keep the world position under the pointer fixed, unless the view follows a player.
        if (followId == null) {
            viewCenterX += anchorX - worldX(mouseX);
            viewCenterZ += anchorZ - worldZ(mouseY);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        boolean ctrl = event.hasControlDown();
        if (contextMenu.keyPressed(key)) {
            return true;
        }
        // The game's screenshot key captures the map, with its markers when the settings say so.
        if (minecraft.options.keyScreenshot.matches(event)) {
            MapScreenshot.begin(true, VoxyMapSettings.screenshotContent() == VoxyMapSettings.ScreenshotContent.WITH_MARKERS);
            return true;
        }
        if (form != null) {
            if (key == 41) {
                closeForm();
                return true;
            }
            // A focused button handles Enter itself.
            if ((key == 40 || key == 88) && !(getFocused() instanceof Button)) {
                form.submit();
                return true;
            }
            return super.keyPressed(event);
        }
        if (gotoText != null) {
            gotoKey(key);
            return true;
        }
        if (settingsOpen && settingsPanel().keyPressed(key, ctrl)) {
            return true;
        }
        if (modeBar.keyPressed(key) || shapes.keyPressed(key, ctrl) || waypointPanel.keyPressed(key, ctrl)) {
            return true;
        }
        if (typing()) {
            return false;
        }
        if (key == 41 && (helpOpen || settingsOpen || selection != null)) {
            helpOpen = false;
            settingsOpen = false;
            selection = null;
            return true;
        }
        if (key == 41 || VoxyMapClient.isOpenMapKey(event)) {
            onClose();
            return true;
        }
        switch (key) {
            case 46, 87 -> zoom(1.0, width / 2.0, height / 2.0);
            case 45, 86 -> zoom(-1.0, width / 2.0, height / 2.0);
            case 6 -> {
                // C: back to the player, in the level played in.
                viewDimension(null);
                centerOn(playerX(), playerZ(), playerY());
            }
            case 10 -> gotoText = new StringBuilder();
            case 25 -> set2D(!twoD);
            case 14 -> setCave(!cave);
            case 15 -> {
                if (layersEnabled()) setLayers(!layers);
            }
            case 18 -> waypointPanel.toggle();
            case 47, 48, 75, 78 -> {
                setSliceAuto(false);
                addSlice(key == 48 || key == 75 ? 1 : -1);
            }
            case 9 -> toggleFollow(playerId(players.getFirst()));
            case 40, 88 -> {
                WaypointManager.Waypoint w = selectedWaypoint();
                if (w != null) editWaypoint(w);
            }
            case 76 -> {
                WaypointManager.Waypoint w = selectedWaypoint();
                if (w != null) deleteWaypoint(w);
            }
            case 29 -> {
                if (!ctrl || lastDeleted == null || worldId() == null) return false;
                WaypointManager.restore(worldId(), lastDeleted);
                lastDeleted = null;
            }
            case 58 -> setUiHidden(!uiHidden);
            case 11 -> helpOpen = !helpOpen;
            // Movement keys are polled every frame by moveWithKeyboard.
            case 26, 22, 4, 7, 82, 81, 80, 79 -> {
            }
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    /** The goto field: Enter centres on "x z" or "x y z" and closes it, Escape closes it. */
    private void gotoKey(int key) {
        if (key == 41) {
            gotoText = null;
        } else if (key == 42 && !gotoText.isEmpty()) {
            gotoText.setLength(gotoText.length() - 1);
        } else if (key == 40 || key == 88) {
            MapGoto.Target target = MapGoto.parse(gotoText.toString());
            if (target != null) {
                double x = target.x() + 0.5;
                double z = target.z() + 0.5;
                centerOn(x, z, target.y() != null ? target.y() : groundY(x, z));
                gotoText = null;
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codepoint = event.codepoint();
        if (form != null) {
            return super.charTyped(event);
        }
        if (gotoText != null) {
            if (MapGoto.allowedCharacter(codepoint) && gotoText.length() < 32) {
                gotoText.appendCodePoint(codepoint);
            }
            return true;
        }
        if (settingsOpen && settingsPanel().charTyped(codepoint)) {
            return true;
        }
        return modeBar.charTyped(codepoint) || shapes.charTyped(codepoint) || waypointPanel.charTyped(codepoint)
                || super.charTyped(event);
    }

    // ---- Panels, selection and the compass ----

    /** The settings panel, made on first use; its close button closes it on the map. */
    private SettingsPanel settingsPanel() {
        if (settings == null) {
            settings = new SettingsPanel(this);
            settings.setOnClose(() -> settingsOpen = false);
        }
        return settings;
    }

    private void toggleSettings() {
        if (!settingsOpen) {
            settingsPanel().reopen();
        }
        settingsOpen = !settingsOpen;
    }

    /** F1: only the map and its markers stay. */
    private void setUiHidden(boolean hidden) {
        uiHidden = hidden;
        contextMenu.close();
    }

    /** The selection in blocks {x0, z0, x1, z1}, inclusive. */
    private int[] selectionBlocks() {
        return new int[] {selection[0] * 16, selection[1] * 16, selection[2] * 16 + 15, selection[3] * 16 + 15};
    }

    private String selectionText() {
        int[] b = selectionBlocks();
        return String.format(Locale.ROOT, "%d %d \u2192 %d %d (%d\u00d7%d)", b[0], b[1], b[2], b[3],
                b[2] - b[0] + 1, b[3] - b[1] + 1);
    }

    /**
     * The selection's actions: "area" copies its bounds as text, "shot" writes the 2D map of it
     * as a PNG under screenshots/, "marks" adds a waypoint at each corner.
     */
    private void selectionAction(String action) {
        if (selection == null) return;
        int[] b = selectionBlocks();
        switch (action) {
            case "area" -> minecraft.keyboardHandler.setClipboard(selectionText());
            case "shot" -> engine().exportArea(b[0], b[1], b[2] + 1, b[3] + 1, variant(),
                            minecraft.gameDirectory.toPath().resolve("screenshots"))
                    .thenAccept(file -> minecraft.execute(() ->
                            message(Component.translatable("screenshot.success", file.getFileName().toString()))));
            case "marks" -> {
                String world = worldId();
                if (world == null) return;
                int color = WaypointManager.suggestedColor(world);
                List<WaypointManager.Spec> corners = new ArrayList<>();
                String[] names = {"NW", "NE", "SE", "SW"};
                int[][] at = {{b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]}};
                for (int i = 0; i < 4; i++) {
                    double x = at[i][0] + 0.5;
                    double z = at[i][1] + 0.5;
                    corners.add(new WaypointManager.Spec(names[i], x, groundY(x, z), z, color));
                }
                WaypointManager.addAll(world, corners);
            }
            default -> {
            }
        }
    }

    /** Radians from the screen's up to north, clockwise; the 2D map always has north up. */
    private double northAngle() {
        return twoD ? 0.0 : Math.IEEEremainder(Math.PI - viewYaw, 2.0 * Math.PI);
    }

    /** Turns the 3D view north by the shortest way, eased over the next ticks. */
    private void alignNorth() {
        alignTo = viewYaw + northAngle();
    }

    // ---- The in-place waypoint form ----

    private void openForm(WaypointForm next) {
        closeForm();
        form = next;
        layoutForm();
    }

    private void layoutForm() {
        for (AbstractWidget widget : form.layout(font, width, height, -1)) {
            addRenderableWidget(widget);
        }
        setInitialFocus(form.nameBox());
    }

    private void closeForm() {
        if (form != null) {
            form = null;
            // Drops the form's widgets; init adds them again only while a form is open.
            rebuildWidgets();
        }
    }

    private WaypointForm.Listener formListener() {
        return new WaypointForm.Listener() {
            @Override
            public void saved(WaypointManager.Waypoint waypoint) {
                selectedId = WAYPOINT + waypoint.id();
                closeForm();
            }

            @Override
            public void cancelled() {
                closeForm();
            }

            @Override
            public void teleported() {
                // Teleporting closes the map, as it closes the form's own screen.
                onClose();
            }
        };
    }

    private WaypointManager.Waypoint selectedWaypoint() {
        String world = worldId();
        if (world == null || selectedId == null) return null;
        for (WaypointManager.Waypoint w : WaypointManager.forWorld(world)) {
            if (selectedId.equals(WAYPOINT + w.id())) {
                return w;
            }
        }
        return null;
    }

    /** Whether a text field has the keyboard. */
    private boolean typing() {
        return gotoText != null || modeBar.editing() || shapes.hasFocus() || waypointPanel.typing()
                || settingsOpen && settingsPanel().searchFocused() || form != null && form.typing(getFocused());
    }

    // ---- Menus ----

    private static MapContextMenu.Item item(String key, boolean enabled, Runnable action) {
        return new MapContextMenu.Item(Component.translatable(key), enabled, action);
    }

    /** The world point {x, y, z} under the pointer: at once in 2D, in 3D once Voxy's surface is picked. */
    private void pointAt(double mouseX, double mouseY, Consumer<double[]> then) {
        if (twoD) {
            double x = worldX(mouseX);
            double z = worldZ(mouseY);
            then.accept(new double[] {x, groundY(x, z), z});
            return;
        }
        Lens l = lens;
        // The ray through the pointer, in MapProjection's axes.
        double a = (1.0 - 2.0 * mouseX / width) * l.tanX();
        double b = (1.0 - 2.0 * mouseY / height) * l.tanY();
        double dx = l.fx() + l.sx() * a + l.ux() * b;
        double dy = l.fy() + l.uy() * b;
        double dz = l.fz() + l.sz() * a + l.uz() * b;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        MapDim dim = engine().dim();
        VoxyMapPicker.pickAsync(WorldId.of(minecraft.level),
                        new VoxyMapPicker.Ray(l.x(), l.y(), l.z(), dx / length, dy / length, dz / length),
                        16384.0, dim.minY(), dim.maxY())
                .thenAccept(hit -> {
                    if (hit != null) {
                        minecraft.execute(() -> then.accept(new double[] {hit.x(), hit.y(), hit.z()}));
                    }
                });
    }

    private void openMapMenu(double mouseX, double mouseY, double[] p) {
        int bx = (int) Math.floor(p[0]);
        int by = (int) Math.floor(p[1]);
        int bz = (int) Math.floor(p[2]);
        String world = worldId();
        // Waypoints, routes and teleports are of the level played in.
        boolean own = viewed == null && world != null;
        contextMenu.open(mouseX, mouseY, Component.literal(bx + ", " + by + ", " + bz), List.of(
                item("screen.voxymapaddon.waypoint.add_title", own,
                        () -> openForm(WaypointForm.create(world, p[0], p[1], p[2], formListener()))),
                item("screen.voxymapaddon.waypoint.route", own && Navigator.available(),
                        () -> Navigator.start(minecraft, new Navigator.Target(bx + ", " + bz, p[0], p[1], p[2], world))),
                item("screen.voxymapaddon.waypoint.teleport", own && TeleportCommand.available(minecraft),
                        () -> TeleportCommand.send(minecraft, bx, by, bz)),
                item("voxymap.shapes.title", true, () -> shapes.open(bx, bz))), font, width, height);
    }

    private void openSelectionMenu(double mouseX, double mouseY) {
        contextMenu.open(mouseX, mouseY, Component.literal(selectionText()), List.of(
                item("screen.voxymapaddon.map.area", true, () -> selectionAction("area")),
                item("screen.voxymapaddon.map.shot", true, () -> selectionAction("shot")),
                item("screen.voxymapaddon.map.marks", viewed == null, () -> selectionAction("marks"))), font, width, height);
    }

    private void openPlayerMenu(double mouseX, double mouseY, MapPlayer p) {
        String id = playerId(p);
        List<MapContextMenu.Item> items = new ArrayList<>();
        items.add(item("screen.voxymapaddon.flat.center", true, () -> centerOn(p.x(), p.z(), p.y())));
        items.add(item(following(id) ? "screen.voxymapaddon.objects.follow_off" : "screen.voxymapaddon.objects.follow",
                true, () -> toggleFollow(id)));
        items.add(item("screen.voxymapaddon.focus.on", focusAvailable(), () -> focusPlayer(p.uuid(), p.name())));
        if (!p.self()) {
            items.add(item(VoxyMapSettings.playerHidden(p.uuid()) ? "screen.voxymapaddon.focus.unhide"
                    : "screen.voxymapaddon.focus.hide", p.uuid() != null, () -> toggleHidden(p.uuid())));
        }
        contextMenu.open(mouseX, mouseY, Component.literal(p.name()), items, font, width, height);
    }

    // ---- SettingsModel.Host ----

    @Override
    public String worldId() {
        return MinimapRenderer.currentWorldId(minecraft);
    }

    @Override
    public boolean inMap() {
        return true;
    }

    @Override
    public void editSyncAddress() {
        String world = worldId();
        if (world == null) return;
        MinecraftCompat.showScreen(minecraft, new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.sync_address"),
                WaypointSyncSettings.address(world), 120,
                v -> WaypointSyncSettings.setAddress(world, v)));
    }

    @Override
    public void editSyncPassword() {
        String world = worldId();
        if (world == null) return;
        MinecraftCompat.showScreen(minecraft, new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.sync_password"),
                WaypointSyncSettings.password(world), 64,
                v -> WaypointSyncSettings.setPassword(world, v)));
    }

    @Override
    public void editTeleportCommand() {
        MinecraftCompat.showScreen(minecraft, new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.teleportcommand"),
                VoxyMapSettings.serverTeleportCommand(), 128,
                VoxyMapSettings::setServerTeleportCommand));
    }

    /** The sync address of this world, or null when none is set. */
    private String syncAddress() {
        String world = worldId();
        String address = world == null ? null : WaypointSyncSettings.address(world);
        return address == null || address.isBlank() ? null : address;
    }

    /**
     * Starts sharing this world's map through the relay at the sync address, only the selection
     * when there is one, and puts the share code on the clipboard; a second click stops it.
     */
    @Override
    public void shareMap() {
        String address = syncAddress();
        if (address == null) return;
        if (MapShareClient.isSharing()) {
            MapShareClient.stopSharing();
            return;
        }
        int[] b = selection == null ? null : selectionBlocks();
        MapShareBounds bounds = b == null ? null : MapShareBounds.fromBlockCoordinates(b[0], b[1], b[2], b[3]);
        String code = MapShareClient.startSharing(minecraft, address, bounds);
        if (code != null) {
            minecraft.keyboardHandler.setClipboard(code);
        }
    }

    /** Asks for a share code and looks it up; once the sender's size is known, a click confirms. */
    @Override
    public void receiveMap() {
        String address = syncAddress();
        if (address == null) return;
        if (MapShareClient.receiveStatus() == MapShareClient.ReceiveStatus.AWAITING_CONFIRMATION) {
            MapShareClient.confirmReceive(minecraft);
            return;
        }
        MinecraftCompat.showScreen(minecraft, new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.mapshare.get"), "", 6,
                code -> {
                    if (!code.isBlank()) MapShareClient.startReceiving(minecraft, address, code.trim());
                }));
    }

    @Override
    public void openMinimapLayout() {
        MinecraftCompat.showScreen(minecraft, new MinimapLayoutScreen(this));
    }

    /** The server extension's world browser, opened on the view. */
    @Override
    public void openWorlds() {
        Screen screen = ServerMapIntegration.get().worldsScreen(minecraft, dimensionId(), viewCenterX, viewCenterZ,
                blocksPerPixel);
        if (screen != null) {
            MinecraftCompat.showScreen(minecraft, screen);
        }
    }

    // ---- MapModeBar.Host ----

    @Override
    public boolean is2D() {
        return twoD;
    }

    /** 3D needs Voxy: without it the map stays 2D and says why. */
    @Override
    public void set2D(boolean value) {
        if (!value && !VoxyPresence.voxy()) {
            message(Component.translatable("screen.voxymapaddon.diagnostics.no_voxy"));
            return;
        }
        twoD = value;
    }

    @Override
    public boolean cave() {
        return cave;
    }

    @Override
    public void setCave(boolean value) {
        if (value && !layersEnabled()) return;
        if (value && !cave) {
            caveAge = 0;
        }
        cave = value;
    }

    @Override
    public boolean layers() {
        return layers;
    }

    /** Layers fix the slice where they start; AUTO lets it follow the player again. */
    @Override
    public void setLayers(boolean value) {
        layers = value;
        if (value) {
            sliceAuto = false;
        }
    }

    @Override
    public int slice() {
        return sliceY;
    }

    @Override
    public void addSlice(int step) {
        setSlice(sliceY + step);
    }

    @Override
    public void setSlice(int y) {
        sliceY = Math.clamp(y, sliceMin(), sliceMax());
    }

    @Override
    public boolean sliceAuto() {
        return sliceAuto;
    }

    @Override
    public void setSliceAuto(boolean value) {
        sliceAuto = value;
    }

    @Override
    public boolean shapesOpen() {
        return shapes.isOpen();
    }

    @Override
    public void toggleShapes() {
        shapes.toggle((int) viewCenterX, (int) viewCenterZ);
    }

    @Override
    public boolean chunkGrid() {
        return VoxyMapSettings.chunkGridEnabled();
    }

    @Override
    public void toggleChunkGrid() {
        VoxyMapSettings.toggleChunkGrid();
    }

    @Override
    public String timeLabel() {
        return t(VoxyMapSettings.timeOfDayMode().translationKey());
    }

    @Override
    public void stepTime(int delta) {
        VoxyMapSettings.stepTimeOfDayMode(delta);
    }

    @Override
    public String weatherLabel() {
        return t(VoxyMapSettings.mapWeather().translationKey());
    }

    @Override
    public void stepWeather(int delta) {
        VoxyMapSettings.stepMapWeather(delta);
    }

    /** A slice set by hand is highlighted. */
    @Override
    public float sliceAccent() {
        return sliceAuto ? 0.0F : 1.0F;
    }

    /** Layers and caves, as the server's rules allow them in the dimension on screen. */
    @Override
    public boolean layersEnabled() {
        return ServerRules.cavesAllowed(Level.NETHER.identifier().equals(dimensionOf(viewed)));
    }

    @Override
    public int sliceMin() {
        return engine().dim().minY();
    }

    @Override
    public int sliceMax() {
        return engine().dim().maxY() - 1;
    }

    @Override
    public boolean playerFocus() {
        return VoxyMapSettings.playerFocus();
    }

    @Override
    public void togglePlayerFocus() {
        VoxyMapSettings.togglePlayerFocus();
    }

    @Override
    public boolean focusSuspended() {
        return PlayerFocus.suspended();
    }

    @Override
    public String focusTargetName() {
        return PlayerFocus.targetName();
    }

    @Override
    public double focusSize() {
        return VoxyMapSettings.focusSize();
    }

    @Override
    public void setFocusSize(double size, boolean persist) {
        VoxyMapSettings.setFocusSize(size, persist);
    }

    /** The cave hint's opacity: full for a while after caves are switched on, then fading to 0. */
    public float caveHint() {
        if (caveAge < 0) return 0.0F;
        return Mth.clamp((CAVE_HINT_TICKS + CAVE_HINT_FADE - caveAge) / (float) CAVE_HINT_FADE, 0.0F, 1.0F);
    }

    // ---- MapDimensionBar.Host ----

    @Override
    public MapWorlds.Entry viewedEntry() {
        return viewed;
    }

    /**
     * Shows another level, or the own one for null or the current entry. The view centre is
     * scaled between the Overworld and the Nether; a level without map data is refused.
     */
    @Override
    public void viewDimension(MapWorlds.Entry entry) {
        if (entry != null && !entry.current() && !entry.hasData()) {
            missingMapAt = System.currentTimeMillis();
            return;
        }
        MapWorlds.Entry next = entry == null || entry.current() ? null : entry;
        double factor = scale(dimensionOf(viewed), dimensionOf(next));
        viewCenterX *= factor;
        viewCenterZ *= factor;
        followId = null;
        viewed = next;
        if (next == null) {
            Map2dEngine.closeViewed();
            if (VoxyPresence.voxy()) {
                ForeignVoxyView.restore();
            }
            MapViewState.foreign3D = false;
            MapViewState.viewedKey = null;
        }
    }

    // ---- WaypointPanel.Host ----

    @Override
    public double playerX() {
        return minecraft.player.getX();
    }

    @Override
    public double playerY() {
        return minecraft.player.getY();
    }

    @Override
    public double playerZ() {
        return minecraft.player.getZ();
    }

    @Override
    public void centerOn(double x, double z) {
        centerOn(x, z, groundY(x, z));
    }

    @Override
    public void editWaypoint(WaypointManager.Waypoint waypoint) {
        String world = worldId();
        if (world != null) {
            openForm(WaypointForm.edit(world, waypoint, formListener()));
        }
    }

    /** Ctrl+Z puts the last deleted waypoint back. */
    @Override
    public void deleteWaypoint(WaypointManager.Waypoint waypoint) {
        String world = worldId();
        if (world == null) return;
        WaypointManager.remove(world, waypoint.id());
        lastDeleted = waypoint;
    }

    @Override
    public void addWaypointHere() {
        String world = worldId();
        if (world != null) {
            openForm(WaypointForm.create(world, playerX(), playerY(), playerZ(), formListener()));
        }
    }

    /** Waypoints, players, the server's territories and Litematica's placements of this world. */
    @Override
    public List<WaypointPanel.Entry> collectObjects() {
        List<WaypointPanel.Entry> out = new ArrayList<>();
        String world = worldId();
        if (world == null) return out;
        int order = 0;
        for (WaypointManager.Waypoint w : WaypointManager.forWorld(world)) {
            out.add(new WaypointPanel.Entry(WaypointPanel.Kind.WAYPOINT, WAYPOINT + w.id(), w.name(), w.x(), w.z(),
                    w.color(), -1, order++, false, !w.shared(), null, null, w));
        }
        for (MapPlayer p : players) {
            out.add(new WaypointPanel.Entry(WaypointPanel.Kind.PLAYER, playerId(p), p.name(), p.x(), p.z(),
                    PlayerHeadPalette.playerAccent(minecraft, p.uuid(), p.name(), p.self()), -1, 0,
                    VoxyMapSettings.playerHidden(p.uuid()), p.self(), null, p.uuid(), null));
        }
        for (ServerMapIntegration.Territory t : ServerMapIntegration.get().territories(world, dimensionId())) {
            out.add(new WaypointPanel.Entry(WaypointPanel.Kind.TERRITORY, TERRITORY + t.name(), t.name(),
                    t.centroidX(), t.centroidZ(), t.color(), -1, 0, false, false, null, null, null));
        }
        if (VoxyMapSettings.schematicsEnabled()) {
            for (LitematicaPlusBridge.Placement s : LitematicaPlusBridge.placements()) {
                out.add(new WaypointPanel.Entry(WaypointPanel.Kind.SCHEMATIC, SCHEMATIC + s.id(), s.name(),
                        s.centerX(), s.centerZ(), schematicColor(s), s.progress(), 0, !s.shown(), false, s.id(), null, null));
            }
        }
        return out;
    }

    @Override
    public String selectedObjectId() {
        return selectedId;
    }

    @Override
    public void selectObject(WaypointPanel.Entry entry) {
        selectedId = entry.id();
    }

    @Override
    public void centerEntry(WaypointPanel.Entry entry) {
        centerOn(entry.x(), entry.z());
    }

    @Override
    public boolean following(String id) {
        return id.equals(followId);
    }

    @Override
    public void toggleFollow(String id) {
        followId = id.equals(followId) ? null : id;
    }

    @Override
    public boolean focusAvailable() {
        return !twoD;
    }

    @Override
    public void focusPlayer(UUID uuid, String name) {
        PlayerFocus.focusOn(uuid, name);
    }

    @Override
    public void toggleHidden(UUID uuid) {
        VoxyMapSettings.toggleHiddenPlayer(uuid);
    }

    @Override
    public void selectSchematic(String name) {
        LitematicaPlusBridge.select(name);
    }

    @Override
    public void editSchematic(String name) {
        LitematicaPlusBridge.openEditor(name);
    }

    @Override
    public boolean routeAvailable() {
        return Navigator.available();
    }

    @Override
    public void routeTo(WaypointManager.Waypoint waypoint) {
        Navigator.start(minecraft, new Navigator.Target(waypoint.name(), waypoint.x(), waypoint.y(), waypoint.z(), worldId()));
    }
}
