/*
 * Draws screen-space rain or snow over the map, picked from the biome precipitation at the viewed
 * position and scaled by the level's rain strength, plus a full-screen flash during strong
 * thunder. Particles keep no state: each frame recomputes every drop's position from its index and
 * the wall-clock time.
 */
package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

/** Map weather: falling rain or snow plus a brief thunder flash. */
public final class MapWeatherOverlay {
    private static final int DROPS = 90;
    private static final int FLAKES = 260;
    private static final int RAIN_COLOR = 0x5598B8E0;
    private static final int SNOW_COLOR = 0xCCF4F8FF;
    private static final int FLASH_COLOR = 0x30E8F0FF;
    private static final long FLASH_PERIOD_NANOS = 7_000_000_000L;
    private static final long FLASH_NANOS = 180_000_000L;

    private MapWeatherOverlay() {}

    public static void extract(GuiGraphicsExtractor g, Minecraft minecraft,
                               int width, int height, double viewX, double viewY, double viewZ) {
        if (minecraft.level == null || width <= 0 || height <= 0) return;
        float rain = minecraft.level.getRainLevel(1.0F);
        float thunder = minecraft.level.getThunderLevel(1.0F);
        // Below 5% rain strength nothing is drawn, including the thunder flash.
        if (rain <= 0.05F) return;
        var precipitation = precipitationAt(minecraft, viewX, viewY, viewZ);
        long now = System.nanoTime();
        double time = now / 1_000_000_000.0;
        if (precipitation == Biome.Precipitation.SNOW) {
            drawSnow(g, width, height, rain, time);
        } else if (precipitation == Biome.Precipitation.RAIN) {
            drawRain(g, width, height, rain, time);
        }
        if (thunder > 0.5F && precipitation != Biome.Precipitation.NONE
                && Math.floorMod(now, FLASH_PERIOD_NANOS) < FLASH_NANOS) {
            g.fill(0, 0, width, height, FLASH_COLOR);
        }
    }

    static Biome.Precipitation precipitationAt(Minecraft minecraft, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        // If the viewed position's chunk is not loaded on the client, the player's block position
        // is sampled instead.
        if (!minecraft.level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && minecraft.player != null) {
            pos = minecraft.player.blockPosition();
        }
        // Sample no lower than sea level.
        BlockPos surface = pos.atY(Math.max(pos.getY(), minecraft.level.getSeaLevel()));
        return minecraft.level.getBiome(surface).value()
                .getPrecipitationAt(surface, minecraft.level.getSeaLevel());
    }

    private static void drawRain(GuiGraphicsExtractor g, int width, int height, float rain, double time) {
        // Rain strength 0.5 gives round(90 × 0.5) = 45 drops, and alpha 0x55 = 85 drops to 43.
        int active = Math.round(DROPS * rain);
        int color = scaledAlpha(RAIN_COLOR, rain);
        for (int i = 0; i < active; i++) {
            // Fractional parts of index multiples give each drop a fixed speed and lane in 0 to 1
            // without a random source.
            double speed = 0.55 + fraction(i * 0.3819660112501051) * 0.45;
            // Wraps over a field 40 pixels wider than the screen, shifted by -20, so drops enter
            // and leave off-screen.
            int x = (int) (fraction(fraction(i * 0.7548776662466927)
                    + time * 0.06 * speed) * (width + 40)) - 20;
            int y = (int) (fraction(fraction(i * 0.5698402909980532)
                    + time * 0.9 * speed) * (height + 40)) - 20;
            int length = 6 + i % 5;
            // Each streak is a run of single pixels that steps one pixel left for every three
            // down.
            for (int j = 0; j < length; j++) {
                g.fill(x - j / 3, y + j, x - j / 3 + 1, y + j + 1, color);
            }
        }
    }

    private static void drawSnow(GuiGraphicsExtractor g, int width, int height, float snow, double time) {
        int active = Math.round(FLAKES * snow);
        int color = scaledAlpha(SNOW_COLOR, snow);
        for (int i = 0; i < active; i++) {
            double speed = 0.35 + fraction(i * 0.3819660112501051) * 0.30;
            double sway = Math.sin(time * (0.8 + speed) + i) * 6.0;
            int x = (int) (fraction(fraction(i * 0.7548776662466927)
                    + time * 0.01) * (width + 20)) - 10 + (int) Math.round(sway);
            int y = (int) (fraction(fraction(i * 0.5698402909980532)
                    + time * 0.12 * speed) * (height + 20)) - 10;
            // Every fourth flake is a 3-pixel plus. Of the rest, remainder 1 draws a 2×2 square
            // and the others a single pixel.
            if (i % 4 == 0) {
                g.fill(x - 1, y, x + 2, y + 1, color);
                g.fill(x, y - 1, x + 1, y + 2, color);
            } else {
                int size = i % 4 == 1 ? 2 : 1;
                g.fill(x, y, x + size, y + size, color);
            }
        }
    }

    private static int scaledAlpha(int color, float strength) {
        int alpha = Math.round((color >>> 24 & 0xFF) * Math.max(0, Math.min(1, strength)));
        return alpha << 24 | color & 0x00FFFFFF;
    }

    private static double fraction(double value) {
        // Fractional part in [0, 1), also for negatives: -0.25 gives 0.75.
        return value - Math.floor(value);
    }
}
