/*
 * Watches the map's lighting and weather overrides each tick. When either changes while the same
 * client level stays loaded, it refreshes that level's environment attributes, the lightmap
 * extractor and the camera's attribute probe.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.mixin.GameRendererAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;

public final class MapEnvironmentRefresh {
    private static ClientLevel lastLevel;
    private static VoxyMapSettings.TimeOfDay lastTime;
    private static VoxyMapSettings.MapWeather lastWeather;

    private MapEnvironmentRefresh() {}
    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        VoxyMapSettings.TimeOfDay time = VoxyMapSettings.activeMapLightingOverride();
        VoxyMapSettings.MapWeather weather = VoxyMapSettings.activeMapWeatherOverride();
        if (level == lastLevel && time == lastTime && weather == lastWeather) return;
        // Read before lastLevel is overwritten, because a switch to another level, or to none,
        // only records the new state and does not refresh.
        boolean sameLevel = level == lastLevel;
        lastLevel = level;
        lastTime = time;
        lastWeather = weather;
        if (level == null || !sameLevel) return;
        refresh(client, level);
    }

    private static void refresh(Minecraft client, ClientLevel level) {
        level.environmentAttributes().invalidateTickCache();
        ((GameRendererAccessor) client.gameRenderer).getVoxymapLightmapExtractor().tick();
        Camera camera = client.gameRenderer.mainCamera();
        // With an uninitialised camera only the attribute cache and the lightmap are refreshed,
        // because there is no camera position to probe.
        if (!camera.isInitialized()) return;
        EnvironmentAttributeProbe probe = camera.attributeProbe();
        probe.reset();
        probe.tick(level, camera.position());
    }
}
