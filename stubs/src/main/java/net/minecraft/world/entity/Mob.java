// Stand-in for net.minecraft.world.entity.Mob: a creature (animal or monster).
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Mob extends Entity {
    protected Mob(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
