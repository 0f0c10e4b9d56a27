// Stand-in for net.caffeinemc.mods.sodium.client.util.FogParameters: a fog colour and the
// environmental and render-distance fog bands.
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float red, float green, float blue, float alpha,
        float environmentalStart, float environmentalEnd, float renderStart, float renderEnd) {
}
