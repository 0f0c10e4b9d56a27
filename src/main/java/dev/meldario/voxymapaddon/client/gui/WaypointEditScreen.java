/*
 * Hosts a WaypointForm as a popup screen that does not pause the game. The static factories choose
 * the title key and a factory that builds the form in add or edit mode, wiring the form's listener
 * back to this screen. init places the form's widgets. Rendering draws the form panel under the
 * widgets and its overlay above them. Save and cancel return to the parent screen, while teleport
 * clears the screen entirely.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Screen that hosts a waypoint form. */
public final class WaypointEditScreen extends Screen {
    private final Screen parent;
    private final WaypointForm form;

    /**
     * The form is built through a factory so that the anonymous listener, which needs this
     * screen's onClose and minecraft, can be handed to it during construction.
     */
    private WaypointEditScreen(Screen parent, String title, FormFactory factory) {
        super(Component.translatable(title));
        this.parent = parent;
        this.form = factory.create(new WaypointForm.Listener() {
            @Override
            public void saved(WaypointManager.Waypoint waypoint) {
                onClose();
            }

            @Override
            public void cancelled() {
                onClose();
            }

            @Override
            public void teleported() {
                // Unlike save and cancel, teleport shows no screen at all rather than returning to
                // the parent.
                if (minecraft != null) {
                    minecraft.setScreenAndShow(null);
                }
            }
        });
    }

    public static WaypointEditScreen create(Screen parent, String worldId, double x, double y, double z) {
        return new WaypointEditScreen(parent, "screen.voxymapaddon.waypoint.add_title",
                listener -> WaypointForm.create(worldId, x, y, z, listener));
    }

    public static WaypointEditScreen edit(Screen parent, String worldId, WaypointManager.Waypoint waypoint) {
        return new WaypointEditScreen(parent, "screen.voxymapaddon.waypoint.edit_title",
                listener -> WaypointForm.edit(worldId, waypoint, listener));
    }

    @Override
    protected void init() {
        // A preferredY of -1 makes layout centre the panel; layout rebuilds its widgets and
        // carries typed values over, so running init again keeps the user's input.
        for (AbstractWidget widget : form.layout(font, width, height, -1)) {
            addRenderableWidget(widget);
        }
        setInitialFocus(form.nameBox());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        if (UiStyles.current().vanilla()) {
            super.extractBackground(graphics, mouseX, mouseY, tickDelta);
            return;
        }
        // Dim backdrop behind the popup.
        graphics.fill(0, 0, width, height, 0xB0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        form.extractPanel(graphics, font);
        // Order matters: the panel body goes under the widgets and the swatch and message overlay
        // on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        form.extractOverlay(graphics, font);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Either of these two key codes submits the form, except when a Button has focus; then the
        // key falls through to the default handling for that button.
        boolean submitKey = event.key() == 40 || event.key() == 88;
        if (submitKey && !(getFocused() instanceof Button)) {
            form.submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Lets each static factory pick add or edit mode while the constructor supplies the listener.
     */
    @FunctionalInterface
    private interface FormFactory {
        WaypointForm create(WaypointForm.Listener listener);
    }
}
