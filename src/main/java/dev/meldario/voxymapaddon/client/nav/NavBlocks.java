package dev.meldario.voxymapaddon.client.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Block taxonomy for the terrain scan: each block state is classified by its fluid,
 * tags and collision shape - never by colour.
 */
final class NavBlocks {

    static final byte PASS = 0;    // air and blocks without collision
    static final byte CANOPY = 1;  // leaves
    static final byte TRUNK = 2;   // logs
    static final byte WATER = 3;   // water without collision
    static final byte ICE = 4;     // ice
    static final byte ROAD = 5;    // rails and dirt paths
    static final byte HAZARD = 6;  // cactus, magma, campfires, berry bush, powder snow, fire
    static final byte LAVA = 7;    // lava
    static final byte SOLID = 8;   // any other block with collision

    private NavBlocks() {
    }

    /** Classify one block state (fluids first, then tags, then collision). */
    static byte classify(BlockState state) {
        // Null and air both walk through.
        if (state == null || state.isAir()) return PASS;
        Fluid fluid = state.getFluidState().getType();
        // Fluids come first: anything holding lava is LAVA, whatever its shape.
        if (fluid.isSame(Fluids.LAVA)) return LAVA;
        // Only water without collision counts as WATER. Waterlogged blocks with collision fall
        // through, e.g. waterlogged leaves become CANOPY, waterlogged stairs SOLID.
        if (fluid.isSame(Fluids.WATER) && !hasCollision(state)) return WATER;
        // Tags are checked before collision, so ice, leaves and logs never end up SOLID.
        if (state.is(BlockTags.ICE)) return ICE;
        if (state.is(BlockTags.LEAVES)) return CANOPY;
        if (state.is(BlockTags.LOGS)) return TRUNK;
        if (state.is(BlockTags.RAILS) || state.is(Blocks.DIRT_PATH)) return ROAD;
        // Hazards are checked before collision, so a cactus or magma block is HAZARD rather than
        // SOLID, and fire or a berry bush is HAZARD rather than PASS.
        if (state.is(Blocks.CACTUS) || state.is(Blocks.MAGMA_BLOCK)
            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
            || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
            || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) return HAZARD;
        if (hasCollision(state)) return SOLID;
        return PASS;  // carpets, flowers, saplings, signs - walk through
    }

    /** True when the state has a non-empty collision shape. */
    private static boolean hasCollision(BlockState state) {
        // The shape is taken against an empty world at the origin, so it never depends on
        // neighbours or position.
        return !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    /**
     * The cell kind for the surface block found by the scan. Other blocks become
     * {@link NavKind#FOREST} under a canopy and {@link NavKind#LAND} otherwise.
     */
    static byte surfaceKind(byte block, boolean underCanopy) {
        // TRUNK, SOLID, CANOPY and PASS reach the default. Lava is the only block that yields
        // BLOCKED.
        return switch (block) {
            case WATER -> NavKind.WATER;
            case ICE -> NavKind.ICE;
            case ROAD -> NavKind.ROAD;
            case HAZARD -> NavKind.HAZARD;
            case LAVA -> NavKind.BLOCKED;
            default -> underCanopy ? NavKind.FOREST : NavKind.LAND;
        };
    }
}
