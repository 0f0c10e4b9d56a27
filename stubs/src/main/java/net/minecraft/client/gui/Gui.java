// Stand-in for net.minecraft.client.gui.Gui: the open screen, the HUD and the GUI render state of the last frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class Gui {
    public final Hud hud = new Hud();
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Removes the open screen and opens the new one (null for none), laid out for the window's GUI size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) {
            Minecraft minecraft = Minecraft.getInstance();
            Window window = minecraft.getWindow();
            screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** What the GUI drew: a frame resets it and draws into it through a GuiGraphicsExtractor. */
    public GuiRenderState guiRenderState() {
        return guiRenderState;
    }
}
