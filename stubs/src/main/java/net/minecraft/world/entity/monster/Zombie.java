// Stand-in for net.minecraft.world.entity.monster.Zombie: a hostile mob.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Zombie extends Mob implements Enemy {
    /**
     * Takes a UUID here; Minecraft's Zombie is built from its type and a Level.
     */
    public Zombie(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
