// Stand-in for net.minecraft.world.entity.animal.wolf.Wolf: a neutral animal, angered only when provoked.
package net.minecraft.world.entity.animal.wolf;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;

public class Wolf extends Mob implements NeutralMob {
    public Wolf(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
