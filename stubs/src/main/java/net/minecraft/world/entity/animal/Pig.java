// Stand-in for net.minecraft.world.entity.animal.Pig: a passive animal.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Pig extends Mob {
    /**
     * Takes a UUID here; Minecraft's Pig is built from its type and a Level.
     */
    public Pig(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
