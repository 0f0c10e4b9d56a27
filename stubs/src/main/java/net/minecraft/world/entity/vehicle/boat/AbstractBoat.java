// Stand-in for net.minecraft.world.entity.vehicle.boat.AbstractBoat: a boat or raft.
package net.minecraft.world.entity.vehicle.boat;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public abstract class AbstractBoat extends Entity {
    /**
     * Takes a UUID here, unlike Minecraft's, which takes a Level and an item.
     */
    protected AbstractBoat(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
