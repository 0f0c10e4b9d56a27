// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: extra data of a block (none are kept here).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
