// Stand-in for net.minecraft.world.entity.monster.Enemy: a hostile mob.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
