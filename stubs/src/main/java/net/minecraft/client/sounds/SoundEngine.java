// Stand-in for net.minecraft.client.sounds.SoundEngine: only named as a mixin target (its updateSource method).
package net.minecraft.client.sounds;

public class SoundEngine {
}
