// Stand-in for net.minecraft.client.Screenshot: no frame pixels exist here, so a grab writes nothing and says so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        callback.accept(Component.translatable("screenshot.failure", "no frame is drawn"));
    }

    public static void grab(Minecraft minecraft, boolean withGui) {
        grab(minecraft.gameDirectory, null, null, 1, message -> {
        });
    }
}
