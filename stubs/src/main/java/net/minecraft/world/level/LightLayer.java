// Stand-in for net.minecraft.world.level.LightLayer: sky light or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
