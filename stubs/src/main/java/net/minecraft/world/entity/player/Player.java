// Stand-in for net.minecraft.world.entity.player.Player: a player: name, head and body yaw, health, effects, inventory, equipment, permissions.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    /** Head and body yaw at the previous tick, for interpolation. */
    public float yHeadRotO;
    public float yBodyRotO;
    /** What this player may do on the server. */
    public PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> activeEffects = new ArrayList<>();
    private float yHeadRot;
    private float yBodyRot;
    private float health = 20.0F;

    protected Player(String name, UUID uuid) {
        super(EntityTypes.PLAYER, uuid);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** A message from the game to this player; only the local player shows it (in chat), so here it goes nowhere. */
    public void sendSystemMessage(Component message) {
    }
}
