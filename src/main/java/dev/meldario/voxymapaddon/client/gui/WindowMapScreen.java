/*
 * Shows a map panel centred on the screen that draws either a flat top-down map through
 * FlatMapRenderer or a 3D image that WindowMapRenderer renders off-screen from a camera pose built
 * by VoxyMapCameraController. Each frame, extractRenderState applies keyboard panning, re-centres
 * on the player while following is set, picks the mode, and draws the map, the header text and the
 * hint footer. Mouse and scroll handlers change the shared static zoom and camera angles or the
 * per-instance centre, and any manual pan clears following until the centre button or its key sets
 * it again. NetherRoofController is ticked while the screen is open and deactivated, with the 3D
 * renderer released, when the screen is removed.
 */
package dev.meldario.voxymapaddon.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.compat.MinecraftCompat;
import dev.meldario.voxymapaddon.client.map.FlatMapRenderer;
import dev.meldario.voxymapaddon.client.map.NetherRoofController;
import dev.meldario.voxymapaddon.client.map.ServerRules;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.WaypointDisplay;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WindowMapRenderer;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The map itself: either a 2D top-down chart or the live Voxy world seen through a tilted camera.
 * Controls depend on the active mode — dragging moves the view (2D) or drags the ground point that follows
 * the cursor (3D), the scroll wheel zooms, dragging with the other mouse button orbits the 3D camera.
 */
public final class WindowMapScreen extends Screen {

    /**
     * Vertical space above the map area for the title and the button row, in GUI pixels.
     */
    private static final int HEADER_HEIGHT = 26;
    /**
     * Caps on the panel size; on small windows the panel shrinks to the window minus MARGIN on
     * each side.
     */
    private static final int MAX_PANEL_WIDTH = 260;
    private static final int MAX_PANEL_HEIGHT = 200;
    private static final int MARGIN = 6;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Flat-mode zoom range; a pixelsPerBlock of 0.125 shows eight blocks per pixel, and 8.0 shows
     * one block as eight pixels.
     */
    private static final double MIN_PIXELS_PER_BLOCK = 0.125, MAX_PIXELS_PER_BLOCK = 8.0;
    /**
     * 3D-mode zoom range, expressed the other way round as world blocks per screen pixel and
     * passed to the camera pose.
     */
    private static final double MIN_BLOCKS_PER_PIXEL = 0.125, MAX_BLOCKS_PER_PIXEL = 256.0;
    /**
     * Factor per scroll notch in flat mode; 1.0 becomes 1.25, then 1.5625.
     */
    private static final double ZOOM_STEP = 1.25;
    /**
     * Upper bound for pitchControl, the drag-controlled value handed to the camera pose; the lower
     * bound is 0.
     */
    private static final double MAX_PITCH_CONTROL = 1.285;
    /**
     * Ceiling on keyboard pan speed in blocks per second, applied before boost, the speed
     * multiplier setting and frame time.
     */
    private static final double MAX_KEYBOARD_SPEED = 640.0;

    // View state is static so the scale and camera rotation survive closing and reopening the screen.
    private static double pixelsPerBlock = 1.0;
    private static double blocksPerPixel = 4.0;
    private static double yaw = Math.toRadians(45.0);
    private static double pitchControl = 0.68;

    /**
     * World position the view is centred on; centerY only feeds the 3D pose and the nether roof
     * context.
     */
    private double centerX, centerY, centerZ;
    /**
     * While true, init and every frame copy the player position into the centre; keyboard panning
     * and mouse dragging clear it.
     */
    private boolean following = true;
    /**
     * Set by mouse button presses inside the map and cleared only by the matching release.
     */
    private boolean dragging, rotating;
    /**
     * Time of the previous moveWithKeyboard call; zero means no frame has run yet on this
     * instance.
     */
    private long lastFrameNanos;
    private Button modeButton;
    /**
     * Panel rectangle recomputed in init, which runs again on every resize.
     */
    private int panelX, panelY, panelWidth, panelHeight;

    public WindowMapScreen() {
        super(Component.translatable("screen.voxymapaddon.flat.title"));
    }

    @Override
    protected void init() {
        // Ticked here as well as in tick so the roof state is current before the first frame
        // draws.
        NetherRoofController.tick(minecraft);
        Player player = minecraft.player;
        // following starts true on a fresh instance, so a newly opened screen always starts on the
        // player.
        if (player != null && following) {
            centerX = player.getX();
            centerY = player.getY();
            centerZ = player.getZ();
        }

        Component centerButton = Component.translatable("screen.voxymapaddon.flat.center");
        Component fullMap = Component.translatable("screen.voxymapaddon.flat.open_3d");
        Component modeButtonText = modeLabel();
        int centerButtonWidth = font.width(centerButton) + 16;
        int fullMapButtonWidth = font.width(fullMap) + 16;
        // Sized for the wider of both labels so the button does not need resizing when the mode
        // toggles.
        int modeButtonWidth = Math.max(font.width(Component.translatable("screen.voxymapaddon.flat.mode_3d")),
                font.width(Component.translatable("screen.voxymapaddon.flat.mode_flat"))) + 16;
        panelWidth = Math.min(width - MARGIN * 2, MAX_PANEL_WIDTH);
        panelHeight = Math.min(height - MARGIN * 2, MAX_PANEL_HEIGHT);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        // Buttons are laid out right to left from the panel's right edge with 4 px gaps: full map,
        // then centre, then mode.
        int buttonY = panelY + 4;
        int buttonX = panelX + panelWidth - MARGIN - fullMapButtonWidth;
        addRenderableWidget(Button.builder(fullMap, button -> openFullMap())
                .bounds(buttonX, buttonY, fullMapButtonWidth, BUTTON_HEIGHT).build());
        buttonX -= 4 + centerButtonWidth;
        addRenderableWidget(Button.builder(centerButton, button -> following = true)
                .bounds(buttonX, buttonY, centerButtonWidth, BUTTON_HEIGHT).build());
        buttonX -= 4 + modeButtonWidth;
        // Toggling flips the setting; the label names the mode the button switches to, not the
        // current one.
        modeButton = addRenderableWidget(Button.builder(modeButtonText, button -> {
            VoxyMapSettings.toggleWindowMap3d();
            button.setMessage(modeLabel());
        }).bounds(buttonX, buttonY, modeButtonWidth, BUTTON_HEIGHT).build());
    }

    private static Component modeLabel() {
        return Component.translatable(VoxyMapSettings.windowMap3d()
                ? "screen.voxymapaddon.flat.mode_flat" : "screen.voxymapaddon.flat.mode_3d");
    }

    /**
     * 3D is used only when it is requested and the renderer reports READY; otherwise the flat map
     * is drawn as a fallback.
     */
    private boolean threeD() {
        return VoxyMapSettings.windowMap3d() && WindowMapRenderer.status() == WindowMapRenderer.Status.READY;
    }

    private List<FormattedCharSequence> footerLines() {
        String key;
        if (threeD()) {
            key = "screen.voxymapaddon.flat.hints_3d";
        } else if (VoxyMapSettings.windowMap3d()) {
            key = "screen.voxymapaddon.flat.unavailable."
                    + WindowMapRenderer.status().name().toLowerCase(Locale.ROOT);
        } else {
            key = "screen.voxymapaddon.flat.hints";
        }
        // Wraps to the map width, at least 1 px so a tiny panel cannot yield a zero width.
        return font.split(Component.translatable(key), Math.max(1, panelWidth - MARGIN * 2));
    }

    private int footerHeight() {
        // Nine pixels per wrapped line plus 6 px padding; the map height shrinks as the hint text
        // wraps to more lines.
        return footerLines().size() * 9 + 6;
    }

    /**
     * Map rectangle inside the panel: MARGIN in from the sides, below the header, above the
     * footer, each size at least 1. For instance a 260 by 200 panel with a two-line footer gives
     * 248 by 150.
     */
    private FlatMapRenderer.View view() {
        return new FlatMapRenderer.View(
                panelX + MARGIN,
                panelY + HEADER_HEIGHT,
                Math.max(1, panelWidth - MARGIN * 2),
                Math.max(1, panelHeight - HEADER_HEIGHT - footerHeight()),
                centerX, centerZ, pixelsPerBlock);
    }

    private VoxyMapCameraController.Pose pose() {
        // The End is detected by its dimension identifier and passed as a flag into the camera
        // pose.
        boolean end = minecraft.level != null
                && "minecraft:the_end".equals(minecraft.level.dimension().identifier().toString());
        return VoxyMapCameraController.pose(end, centerX, centerY, centerZ, yaw, pitchControl, blocksPerPixel);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        UiStyle st = UiStyles.current();
        // The vanilla style draws its own panel; the other styles draw a rounded dark fill with a
        // faint outline.
        if (st.vanilla()) {
            st.bigPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1.0F);
        } else {
            Shape.fill(graphics, panelX, panelY, panelWidth, panelHeight, 6.0F, 0xF0121215);
            Shape.stroke(graphics, panelX, panelY, panelWidth, panelHeight, 6.0F, 1.0F, 0x40FFFFFF);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Player player = minecraft.player;
        // Without a player or level there is nothing to centre on or draw, so the screen closes
        // itself.
        if (player == null || minecraft.level == null) {
            onClose();
            return;
        }

        // Keyboard panning runs before the follow update because it clears following, so a key
        // press takes effect in the same frame instead of being overwritten by the player
        // position.
        moveWithKeyboard();
        if (following) {
            centerX = player.getX();
            centerY = player.getY();
            centerZ = player.getZ();
        }
        // Refreshed every frame so the label tracks the setting even when it changes without this
        // button.
        if (modeButton != null) {
            modeButton.setMessage(modeLabel());
        }

        FlatMapRenderer.View view = view();
        // True when 3D is requested but not ready; the footer then uses a warning colour.
        boolean fallback3d = !threeD() && VoxyMapSettings.windowMap3d();
        if (threeD()) {
            extract3d(graphics, view, player);
        } else {
            FlatMapRenderer.extract(graphics, minecraft, view);
        }

        UiStyle st = UiStyles.current();
        boolean vanilla = st.vanilla();
        if (vanilla) {
            graphics.outline(view.left() - 1, view.top() - 1, view.width() + 2, view.height() + 2, 0xFF000000);
        } else {
            Shape.stroke(graphics, view.left() - 1, view.top() - 1,
                    view.width() + 2, view.height() + 2, 4.0F, 1.0F, 0x40FFFFFF);
        }
        int titleY = panelY + 8 + 1;
        if (vanilla) {
            graphics.text(font, title, panelX + MARGIN, titleY, 0xFFFFFFFF, true);
        } else {
            graphics.text(font, title, panelX + MARGIN, titleY, 0xFFE8E8EC);
        }
        // Cursor block coordinates are shown only in flat mode, where the view maps screen
        // positions onto world X and Z.
        if (!threeD() && view.contains(mouseX, mouseY)) {
            String coords = (int) Math.floor(view.worldX(mouseX)) + ", " + (int) Math.floor(view.worldZ(mouseY));
            graphics.text(font, coords, panelX + MARGIN + font.width(title) + 8, titleY,
                    vanilla ? 0xFFAAAAAA : 0xFF9A9AA6);
        }

        int footerY = view.top() + view.height() + 4;
        for (FormattedCharSequence line : footerLines()) {
            graphics.text(font, line, panelX + MARGIN, footerY,
                    vanilla ? (fallback3d ? 0xFFFF5555 : 0xFFAAAAAA)
                            : (fallback3d ? 0xFFE0902E : 0xFF787885));
            footerY += 9;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void extract3d(GuiGraphicsExtractor graphics, FlatMapRenderer.View view, Player player) {
        // Rendering at GUI size times GUI scale gives the 3D texture one texel per physical window
        // pixel.
        int scale = Math.max(1, minecraft.getWindow().getGuiScale());
        NetherRoofController.updateViewContext(minecraft, centerX, centerY, centerZ, blocksPerPixel,
                Math.min(width, height));
        // The camera pose is rebuilt from the current centre, yaw, pitch and zoom on every frame.
        WindowMapRenderer.render(pose(), view.width() * scale, view.height() * scale);
        GpuTextureView texture = WindowMapRenderer.colorView();
        // With no texture, the whole 3D overlay, markers included, is skipped for this frame.
        if (texture == null) {
            return;
        }
        // The v coordinates run from 1 to 0, so the texture is flipped vertically as it is drawn
        // into the view.
        graphics.blit(texture, WindowMapRenderer.sampler(), view.left(), view.top(),
                view.left() + view.width(), view.top() + view.height(), 0.0F, 1.0F, 1.0F, 0.0F);

        // Projection already drops points outside the view, but labels on points near the edge can
        // overhang it, so drawing is clipped to the map rectangle.
        graphics.enableScissor(view.left(), view.top(), view.left() + view.width(), view.top() + view.height());
        // Waypoints are filtered by this world identifier; when none can be resolved, they are not
        // drawn.
        String worldId = minecraft.level == null ? null : worldId();
        if (worldId != null && VoxyMapSettings.waypointsEnabled()) {
            for (WaypointManager.Waypoint waypoint : WaypointManager.visibleForWorld(worldId, WaypointDisplay.Surface.MAP)) {
                int[] point = project(view, waypoint.x(), waypoint.y(), waypoint.z());
                if (point != null) {
                    drawMarker(graphics, point[0], point[1], waypoint.color(), waypoint.name());
                }
            }
        }
        // Other players are drawn only when the server rules allow radar, skipping the local
        // player and anyone invisible to them.
        boolean radarAllowed = ServerRules.radarAllowed();
        for (Player other : minecraft.level.players()) {
            if (!radarAllowed || other == player || other.isInvisibleTo(player)) {
                continue;
            }
            int[] point = project(view, other.getX(), other.getY(), other.getZ());
            if (point != null) {
                drawMarker(graphics, point[0], point[1], 0xFFFF62D4, other.getName().getString());
            }
        }
        // The local player is drawn last, on top of the other markers, as a square without a
        // label.
        int[] self = project(view, player.getX(), player.getY(), player.getZ());
        if (self != null) {
            boolean van = UiStyles.current().vanilla();
            graphics.fill(self[0] - 3, self[1] - 3, self[0] + 4, self[1] + 4,
                    van ? 0xFF000000 : 0xF40D0D10);
            graphics.fill(self[0] - 2, self[1] - 2, self[0] + 3, self[1] + 3,
                    van ? 0xFFFFFFFF : 0xFF4FA3FF);
        }
        graphics.disableScissor();
    }

    private void drawMarker(GuiGraphicsExtractor graphics, int x, int y, int color, String name) {
        UiStyle st = UiStyles.current();
        // A 7 by 7 backdrop from x-3 to x+3 inclusive, then a 5 by 5 square of the marker colour
        // inside it.
        graphics.fill(x - 3, y - 3, x + 4, y + 4,
                st.vanilla() ? 0xFF000000 : 0xF40D0D10);
        graphics.fill(x - 2, y - 2, x + 3, y + 3, color);
        int labelWidth = font.width(name);
        // The label is centred horizontally on the marker, and its top sits 14 px above the marker
        // centre.
        int labelX = x - labelWidth / 2;
        int labelY = y - 14;
        if (st.vanilla()) {
            st.nameplate(graphics, font, name, labelX, labelY, 0xFFFFFFFF, 1.0F);
        } else {
            Shape.fill(graphics, labelX - 3, labelY - 2, labelWidth + 6, 12.0F, 3.0F, 0xF0121215);
            Shape.stroke(graphics, labelX - 3, labelY - 2, labelWidth + 6, 12.0F, 3.0F, 1.0F, 0x40FFFFFF);
            graphics.text(font, name, labelX, labelY, 0xFFE8E8EC);
        }
    }

    private static int[] project(FlatMapRenderer.View view, double x, double y, double z) {
        // Normalised device coordinates for the current 3D camera; null means the point could not
        // be projected.
        double[] ndc = WindowMapRenderer.project(x, y, z);
        if (ndc == null) {
            return null;
        }
        // Maps NDC -1..1 onto the view, flipping Y because NDC Y grows upward and screen Y grows
        // downward; ndc (0, 0) lands at the view centre and (1, 1) at its top-right corner.
        double screenX = view.left() + (ndc[0] + 1.0) * 0.5 * view.width();
        double screenY = view.top() + (1.0 - ndc[1]) * 0.5 * view.height();
        // Points that fall outside the view are dropped, so callers draw only what is on the map.
        if (!view.contains(screenX, screenY)) {
            return null;
        }
        return new int[]{(int) Math.round(screenX), (int) Math.round(screenY)};
    }

    private String worldId() {
        WorldId identifier = WorldId.of(minecraft.level);
        return identifier == null ? null : identifier.getWorldId();
    }

    /** Keyboard panning; in 3D mode the movement is relative to the camera yaw. */
    private void moveWithKeyboard() {
        long now = System.nanoTime();
        // Seconds since the previous frame, capped at 0.08 so a stall does not cause a big jump;
        // the first call assumes one sixtieth of a second.
        double dt = lastFrameNanos == 0L ? 1.0 / 60.0 : Math.min(0.08, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;

        // Each axis is +1, -1 or 0; opposite keys held together cancel out.
        double forward = (keyDown(26) || keyDown(82) ? 1.0 : 0.0)
                - (keyDown(22) || keyDown(81) ? 1.0 : 0.0);
        double strafe = (keyDown(4) || keyDown(80) ? 1.0 : 0.0)
                - (keyDown(7) || keyDown(79) ? 1.0 : 0.0);
        double length = Math.hypot(forward, strafe);
        // Mouse dragging takes priority over keyboard panning; the frame time is still recorded so
        // the next frame's step stays short.
        if (length == 0.0 || dragging) {
            return;
        }
        // A diagonal has length √2 and is scaled to length 1, so diagonal panning is no faster
        // than straight panning.
        forward /= Math.max(1.0, length);
        strafe /= Math.max(1.0, length);
        following = false;

        double boost = keyDown(225) || keyDown(229) ? 2.5 : 1.0;
        // Speed is 76 times the blocks per screen pixel, clamped to 12..640. At flat zoom 1.0 that
        // is 76 blocks per second, at 8.0 it is 9.5 raised to 12, and in 3D at 4 blocks per pixel
        // it is 304.
        double worldScale = threeD() ? blocksPerPixel : 1.0 / pixelsPerBlock;
        double speed = Math.min(MAX_KEYBOARD_SPEED, Math.max(12.0, worldScale * 76.0))
                * boost * VoxyMapSettings.cameraSpeedMultiplier() * dt;

        // In 3D the input is rotated by yaw; at yaw 0, forward moves along +Z and strafe along +X.
        if (threeD()) {
            centerX += (-Math.sin(yaw) * forward + Math.cos(yaw) * strafe) * speed;
            centerZ += (Math.cos(yaw) * forward + Math.sin(yaw) * strafe) * speed;
        } else {
            // In flat mode the movement ignores yaw: forward lowers Z and strafe lowers X.
            centerX -= strafe * speed;
            centerZ -= forward * speed;
        }
    }

    private static boolean keyDown(int key) {
        return InputConstants.isKeyDown(key);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isInside) {
        // Widgets get the click first, so presses on the buttons never start a drag.
        if (super.mouseClicked(event, isInside)) {
            return true;
        }
        if (!view().contains(event.x(), event.y())) {
            return false;
        }
        // A press inside the view with button 1 starts panning; button 3 starts orbiting, but only
        // in 3D.
        if (event.button() == 1) {
            dragging = true;
            return true;
        }
        if (event.button() == 3 && threeD()) {
            rotating = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a release matching an active drag or orbit is consumed; other releases go to the
        // default handling.
        if (event.button() == 1 && dragging) {
            dragging = false;
            return true;
        }
        if (event.button() == 3 && rotating) {
            rotating = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (rotating) {
            // Orbiting turns yaw by 0.01 radian per pixel with no bound; pitchControl moves 0.006
            // per pixel within 0..MAX_PITCH_CONTROL.
            yaw += deltaX * 0.010;
            pitchControl = Mth.clamp(pitchControl + deltaY * 0.006, 0.0, MAX_PITCH_CONTROL);
            return true;
        }
        if (dragging) {
            following = false;
            if (threeD()) {
                // Screen-centre drag: the ground point under the cursor should stay under the cursor.
                VoxyMapCameraController.Pose pose = pose();
                // Distance from the camera to the centre point it looks at.
                double depth = Math.sqrt(square(pose.x() - centerX)
                        + square(pose.y() - centerY) + square(pose.z() - centerZ));
                // World size of one screen pixel at that distance, from the vertical field of view
                // and the view height; depth 100, fov 60 and a 150 px view give about 0.77 blocks
                // per pixel.
                double blocksPerPixelAhead = 2.0 * depth * Math.tan(Math.toRadians(pose.fov()) / 2.0) / view().height();
                // Vertical drag crosses the ground at a slant, so its step is divided by the sine
                // of the pitch, floored at 0.2; at pitch 30 the step doubles, and near-flat
                // pitches are capped at five times.
                double besideScale = blocksPerPixelAhead / Math.max(0.2, Math.sin(Math.toRadians(pose.pitch())));
                // Horizontal drag moves along the camera's side axis and vertical drag along its
                // forward axis, both rotated by yaw.
                centerX += Math.cos(yaw) * deltaX * blocksPerPixelAhead - Math.sin(yaw) * deltaY * besideScale;
                centerZ += Math.sin(yaw) * deltaX * blocksPerPixelAhead + Math.cos(yaw) * deltaY * besideScale;
            } else {
                // A flat drag moves the centre opposite to the mouse by the dragged pixels
                // converted to blocks, so the map follows the cursor.
                centerX -= deltaX / pixelsPerBlock;
                centerZ -= deltaY / pixelsPerBlock;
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
        // A zero vertical scroll is consumed without changing anything.
        if (scrollY == 0.0) {
            return true;
        }
        if (threeD()) {
            // Each notch multiplies blocks per pixel by 0.82, so one notch up from 4.0 gives 3.28,
            // a closer view; the result is clamped to 0.125..256.
            blocksPerPixel = Mth.clamp(blocksPerPixel * Math.pow(0.82, scrollY),
                    MIN_BLOCKS_PER_PIXEL, MAX_BLOCKS_PER_PIXEL);
            return true;
        }
        // Anchors are read before the zoom changes so the world point under the cursor can be
        // restored afterwards.
        FlatMapRenderer.View before = view();
        double anchorX = before.worldX(mouseX);
        double anchorZ = before.worldZ(mouseY);
        double next = Mth.clamp(pixelsPerBlock * Math.pow(ZOOM_STEP, scrollY),
                MIN_PIXELS_PER_BLOCK, MAX_PIXELS_PER_BLOCK);
        // At a zoom limit the clamp returns the old value, and nothing else happens.
        if (next == pixelsPerBlock) {
            return true;
        }
        pixelsPerBlock = next;
        // Keep the world position under the cursor fixed while zooming.
        if (before.contains(mouseX, mouseY) && !following) {
            FlatMapRenderer.View after = view();
            // The centre shifts by the difference between the anchor and the world point now under
            // the cursor, which puts the anchor back under it.
            centerX += anchorX - after.worldX(mouseX);
            centerZ += anchorZ - after.worldZ(mouseY);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Key 41 or the configured open-map key closes the screen.
        if (key == 41 || VoxyMapClient.isOpenMapKey(event)) {
            onClose();
            return true;
        }
        // Key 6 turns following back on, the same as the centre button.
        if (key == 6) {
            following = true;
            return true;
        }
        // Movement keys are consumed here; moveWithKeyboard polls them every frame.
        if (key == 26 || key == 22 || key == 4
                || key == 7 || key == 82 || key == 81
                || key == 80 || key == 79) {
            return true;
        }
        return super.keyPressed(event);
    }

    private void openFullMap() {
        // Opens MapScreen in place of this screen through the compatibility helper.
        MinecraftCompat.showScreen(minecraft, new MapScreen());
    }

    @Override
    public void tick() {
        // Runs every client tick while the screen is open, keeping the nether roof controller
        // updated.
        NetherRoofController.tick(minecraft);
    }

    @Override
    public void removed() {
        // Closing turns off the roof handling and frees the 3D renderer; the static zoom and
        // angles stay for the next opening.
        NetherRoofController.deactivate();
        WindowMapRenderer.release();
        super.removed();
    }

    /**
     * Returning false keeps the game running behind the map while it is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }
}
