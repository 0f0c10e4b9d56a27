// Stand-in for net.minecraft.world.entity.NeutralMob: a mob that attacks only when provoked.
package net.minecraft.world.entity;

public interface NeutralMob {
}
