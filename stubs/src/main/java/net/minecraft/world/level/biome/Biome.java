// Stand-in for net.minecraft.world.level.biome.Biome: a biome's climate and colours.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(boolean hasPrecipitation, float temperature, int grassColor, int foliageColor, int waterColor) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    /** Rain, snow where it is cold enough (it cools with height above sea level), or none. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        // Height cooling here has no temperature noise, unlike Minecraft.
        float cooling = Math.max(0, pos.getY() - (seaLevel + 17)) * 0.05F / 30.0F;
        return temperature - cooling < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /**
     * Coordinates are ignored here; Minecraft can vary grass colour by position, as in swamps.
     */
    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
