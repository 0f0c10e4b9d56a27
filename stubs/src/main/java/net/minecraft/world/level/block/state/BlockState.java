// Stand-in for net.minecraft.world.level.block.state.BlockState: a block with its property values; answers what its block is like.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block owner, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.definition = definition;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.properties.tags.contains(tag);
    }

    public boolean isAir() {
        return owner instanceof AirBlock;
    }

    /** The state of the same block with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set " + property + " to " + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return definition.state(Map.copyOf(changed));
    }

    public FluidState getFluidState() {
        // The level property is ignored: every liquid state gives the fluid's default state,
        // whereas Minecraft's fluid state follows the level.
        return owner.properties.fluid.defaultFluidState();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties.mapColor;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.properties.shape;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.properties.hasCollision ? owner.properties.shape : VoxelShape.EMPTY;
    }

    public PushReaction getPistonPushReaction() {
        return owner.properties.pushReaction;
    }

    public RenderShape getRenderShape() {
        return owner.properties.renderShape;
    }

    public int getLightEmission() {
        return owner.properties.lightEmission;
    }

    /** How much light passing through the block loses: 15 for an opaque full block. */
    public int getLightDampening() {
        Block.Properties p = owner.properties;
        if (p.lightDampening >= 0) return p.lightDampening;
        return p.hasCollision && p.canOcclude && p.shape == VoxelShape.BLOCK ? 15 : 0;
    }

    /** Whether a mob may spawn standing on this block: a spawnable block with a full, solid top. */
    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
        // Only the collision box's extent counts here, with no light check; Minecraft's default
        // also refuses blocks giving light 14 or more.
        VoxelShape top = getCollisionShape(level, pos);
        return owner.properties.validSpawn && !top.isEmpty() && top.max(Direction.Axis.Y) >= 1.0
                && top.min(Direction.Axis.X) <= 0.0 && top.max(Direction.Axis.X) >= 1.0
                && top.min(Direction.Axis.Z) <= 0.0 && top.max(Direction.Axis.Z) >= 1.0;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            text.append('[');
            values.forEach((p, v) -> text.append(p.getName()).append('=').append(v).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }
}
