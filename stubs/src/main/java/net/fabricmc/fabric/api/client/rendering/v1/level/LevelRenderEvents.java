// Stand-in for net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: the level render stages listeners hook.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = new Event<>(listeners -> context -> {
        for (AfterTranslucentFeatures listener : listeners) listener.afterTranslucentFeatures(context);
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterTranslucentFeatures {
        void afterTranslucentFeatures(LevelRenderContext context);
    }
}
