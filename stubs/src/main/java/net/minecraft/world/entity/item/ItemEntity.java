// Stand-in for net.minecraft.world.entity.item.ItemEntity: an item lying on the ground.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<?> type, UUID uuid) {
        super(type, uuid);
    }
}
