// Stand-in for net.minecraft.world.level.block.Block: a block kind with its look, shape, light and states.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** What the block is like; its states read it. */
    public final Properties properties;
    private final StateDefinition stateDefinition;

    public Block(Properties properties) {
        this.properties = properties;
        this.stateDefinition = new StateDefinition(this, properties.stateProperties);
    }

    public BlockState defaultBlockState() {
        // Always the first state here; Minecraft blocks pick their default state with
        // registerDefaultState.
        return stateDefinition.any();
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** A block's description; the defaults are a solid, opaque full block that pistons push. */
    public static final class Properties {
        public MapColor mapColor = MapColor.NONE;
        /**
         * Minecraft's properties have no shape; its blocks give shapes by overriding shape
         * methods.
         */
        public VoxelShape shape = VoxelShape.BLOCK;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean validSpawn = true;
        /** Negative: worked out from the shape and occlusion. */
        public int lightDampening = -1;
        public int lightEmission;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public RenderShape renderShape = RenderShape.MODEL;
        public Fluid fluid = Fluids.EMPTY;
        /**
         * Tags are fixed here; in Minecraft they come from data packs, not block properties.
         */
        public Set<TagKey<Block>> tags = Set.of();
        /**
         * Minecraft declares state properties in the block's createBlockStateDefinition, not in
         * its properties.
         */
        public final List<Property<?>> stateProperties = new ArrayList<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noSpawn() {
            this.validSpawn = false;
            return this;
        }

        public Properties lightDampening(int lightDampening) {
            this.lightDampening = lightDampening;
            return this;
        }

        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties invisible() {
            this.renderShape = RenderShape.INVISIBLE;
            return this;
        }

        public Properties fluid(Fluid fluid) {
            this.fluid = fluid;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags = Set.of(tags);
            return this;
        }

        public Properties property(Property<?> property) {
            this.stateProperties.add(property);
            return this;
        }
    }
}
