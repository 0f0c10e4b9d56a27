// Stand-in for me.cortex.voxy.client.config.VoxyConfig: Voxy's client settings (render distance,
// environmental fog).
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public static VoxyConfig CONFIG = new VoxyConfig();

    /** LOD render distance, in 512-block units. */
    public float sectionRenderDistance = 16;
    public boolean useEnvironmentalFog = true;
}
