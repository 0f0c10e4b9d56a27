// Stand-in for net.minecraft.client.particle.ParticleEngine: only named as a mixin target (its extract method).
package net.minecraft.client.particle;

public class ParticleEngine {
}
