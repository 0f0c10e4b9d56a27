// Stand-in for net.minecraft.world.entity.EntityTypes: the entity kinds the mod and these stand-ins name.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/**
 * Only five entity kinds exist in this stub, each with fixed sizes; the game registers many more.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F, 1.62F);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("minecraft:zombie", 0.6F, 1.95F, 1.74F);
    public static final EntityType<Pig> PIG = new EntityType<>("minecraft:pig", 0.9F, 0.9F, 0.765F);
    public static final EntityType<Wolf> WOLF = new EntityType<>("minecraft:wolf", 0.6F, 0.85F, 0.68F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", 0.25F, 0.25F, 0.2125F);

    private EntityTypes() {
    }
}
