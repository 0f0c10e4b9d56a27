// Stand-in for net.minecraft.world.entity.EquipmentSlot: the worn and held slots the mod reads.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST,
    OFFHAND
}
