/*
 * Full-screen host that draws a SettingsPanel in a fixed left-hand strip over a dimmed game view.
 * Except in the vanilla style, it wraps the panel in an eased scale-and-slide open animation and a
 * fade-out close. Input goes to the panel first, and only unhandled events fall through to closing
 * or to the base Screen. The opened and closing timestamps drive openProgress, which switches back
 * to the parent screen once the fade ends. The Host callbacks open PromptScreens that write sync
 * and teleport settings, with this screen as their parent.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.gui.MinimapLayoutScreen;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.WaypointSyncSettings;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Host for the settings panel: backdrop dim + open/close motion +
 * right-click close. All drawing lives in {@link SettingsPanel}; what needs the
 * game is supplied through the {@link SettingsModel.Host} callbacks below.
 */
public final class VmSettingsScreen extends Screen implements SettingsModel.Host {
    /**
     * Screen shown again when this one finishes closing.
     */
    private final Screen parent;
    private SettingsPanel panel;
    /**
     * System.nanoTime() stamp for the start of the open animation; init resets it on each call.
     */
    private long opened = System.nanoTime();
    /**
     * 0 means no close is in progress; otherwise it holds the nanoTime when closing began, and
     * init does not reset it.
     */
    private long closing;
    private final Fx fx = new Fx();

    /**
     * Panel bounds in screen coordinates, recomputed on every init.
     */
    private int px, py, pw, ph;

    public VmSettingsScreen(Screen parent) {
        super(Component.translatable("screen.voxymapaddon.config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is built only once, so later init calls such as resizes reuse it and keep its
        // state.
        if (this.panel == null) {
            this.panel = new SettingsPanel(this);
            this.panel.setOnClose(this::startClose);
        }
        // restart the open animation
        this.opened = System.nanoTime();
	        this.panel.reopen();
        // Panel is pinned to the top-left corner, full height, at most 480 wide.
	        this.pw = Math.min(480, this.width);
	        this.ph = this.height;
	        this.px = 0;
	        this.py = 0;
    }

    /**
     * In the vanilla style the parent is shown at once. Otherwise only the timestamp is set, and
     * openProgress performs the switch after the fade. The zero check keeps repeated close
     * requests from restarting the fade.
     */
    private void startClose() {
        if (UiStyles.current().vanilla()) {
            if (this.closing == 0L) {
                this.closing = System.nanoTime();
                this.minecraft.setScreenAndShow(parent);
            }
            return;
        }
        if (this.closing == 0L) {
            this.closing = System.nanoTime();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // no blur here: extractRenderState draws its own backdrop
    }

    /**
     * Returns the animation factor e in [0, 1], using an ease-out cubic over OPEN_MS; at t = 0.5,
     * e = 1 - 0.5^3 = 0.875. While closing, e is multiplied by (1 - c) over 160 ms, and the parent
     * is shown once c reaches 1. Because this runs from rendering, the close only completes while
     * frames are drawn.
     */
    private float openProgress() {
        if (UiStyles.current().vanilla()) {
            return 1f;
        }
        // Converts the elapsed nanoseconds into a fraction of OPEN_MS, where 320 ms equals
        // 320,000,000 ns.
        float t = Math.min(1f, (System.nanoTime() - this.opened) / (Ui.OPEN_MS * 1_000_000f));
        float e = 1f - (float) Math.pow(1f - t, 3);
        if (this.closing != 0L) {
            float c = Math.min(1f, (System.nanoTime() - this.closing) / (160f * 1_000_000f));
            e *= (1f - c);
            if (c >= 1f) {
                this.minecraft.setScreenAndShow(parent);
            }
        }
        return e;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The vanilla style skips all animation and passes raw mouse coordinates with a progress
        // of 1.
        if (UiStyles.current().vanilla()) {
            this.extractTransparentBackground(g);
            this.panel.render(g, mouseX, mouseY, this.px, this.py, this.pw, this.ph, 1f);
            if (this.panel.searchFocused()) {
                this.minecraft.textInputManager().startTextInput(this);
            } else {
                this.minecraft.textInputManager().stopTextInput(this);
            }
            return;
        }
        float e = openProgress();
        // The dim alpha follows e; at e = 1 it is round(255 * 0.55) = 140.
        g.fill(0, 0, this.width, this.height, Ui.withAlpha(0xFF05050A, 0.55f * e));
        // The panel grows from 94% to 100% about the screen centre and starts 10 pixels lower,
        // rising as e approaches 1.
        float scale = 0.94f + 0.06f * e;
        float cx = this.width / 2f, cy = this.height / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy + (1f - e) * 10f);
        g.pose().scale(scale, scale);
        g.pose().translate(-cx, -cy);
        // Maps the mouse through the inverse of the scale about the centre so hit-testing matches
        // the scaled drawing; with cx = 200 and scale 0.97, mouseX 103 becomes 100.
        int mx = Math.round((mouseX - cx) / scale + cx);
        int my = Math.round((mouseY - cy) / scale + cy);
        this.panel.render(g, mx, my, this.px, this.py, this.pw, this.ph, e);
        g.pose().popMatrix();
        // Text input is requested only while the panel's search field has focus.
        if (this.panel.searchFocused()) {
            this.minecraft.textInputManager().startTextInput(this);
        } else {
            this.minecraft.textInputManager().stopTextInput(this);
        }
    }

    private int unscaleX(double x) {
		float scale = 1f;
        return (int) x;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The panel sees clicks first; an unconsumed click with button index 3 starts the close.
        if (this.panel.mouseClicked(event.x(), event.y(), event.button())) {
            return true;
        }
        if (event.button() == 3) {
            startClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return this.panel.mouseReleased(event.x(), event.y(), event.button()) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is passed to the panel.
        return this.panel.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The panel sees keys first, together with the control state; if it does not consume key
        // code 41, the close starts.
        if (this.panel.keyPressed(event.key(), event.hasControlDown())) return true;
        if (event.key() == 41) {
            startClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.panel.charTyped(event.codepoint()) || super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Routes base-Screen close requests through the same animated path.
        startClose();
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced, including by a prompt, so any pending capture in
        // SettingsModel is cancelled.
        SettingsModel.cancelCapture();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    // ---- SettingsModel.Host: the game-touching bits the panel needs ----

    @Override
    public String worldId() {
        // Returns null when no level is loaded or no WorldId can be derived; the sync editors then
        // do nothing.
        if (this.minecraft == null || this.minecraft.level == null) return null;
        WorldId id = WorldId.of(this.minecraft.level);
        return id == null ? null : id.getWorldId();
    }

    @Override
    public boolean inMap() {
        return false;
    }

    @Override
    public void editSyncAddress() {
        String world = worldId();
        // Sync settings are stored per world, so editing needs a current world, and the callback
        // writes to that world's entry.
        if (world == null) return;
        this.minecraft.setScreenAndShow(new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.sync_address"),
                WaypointSyncSettings.address(world), 120,
                v -> WaypointSyncSettings.setAddress(world, v)));
    }

    @Override
    public void editSyncPassword() {
        String world = worldId();
        if (world == null) return;
        this.minecraft.setScreenAndShow(new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.sync_password"),
                WaypointSyncSettings.password(world), 64,
                v -> WaypointSyncSettings.setPassword(world, v)));
    }

    @Override
    public void editTeleportCommand() {
        // The teleport command is a single global setting, so no world check is needed.
        this.minecraft.setScreenAndShow(new PromptScreen(this,
                Component.translatable("screen.voxymapaddon.settings.teleportcommand"),
                VoxyMapSettings.serverTeleportCommand(), 128,
                VoxyMapSettings::setServerTeleportCommand));
    }

    // ---- map sharing: no-ops on this screen ----

    @Override
    public void shareMap() {
    }

    @Override
    public void receiveMap() {
    }

    @Override
    public void openMinimapLayout() {
        // The layout screen gets this screen as its parent.
        this.minecraft.setScreenAndShow(new MinimapLayoutScreen(this));
    }
}
