// Stand-in for net.minecraft.world.level.BlockGetter: read access to blocks by position, with ray casting.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getHeight();

    int getMinY();

    /**
     * The first block a line from the context's start to its end meets: a block whose outline the
     * line crosses, or (when the context asks for fluids) a block holding fluid. A miss otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // Ray parameter t runs 0..1 from start to end; tMax is where the next cell boundary is crossed.
        double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tMaxX = dx > 0 ? (x + 1 - from.x) / dx : dx < 0 ? (from.x - x) / -dx : Double.POSITIVE_INFINITY;
        double tMaxY = dy > 0 ? (y + 1 - from.y) / dy : dy < 0 ? (from.y - y) / -dy : Double.POSITIVE_INFINITY;
        double tMaxZ = dz > 0 ? (z + 1 - from.z) / dz : dz < 0 ? (from.z - z) / -dz : Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.set(x, y, z);
            BlockState state = getBlockState(pos);
            VoxelShape outline = context.blocks() == ClipContext.Block.OUTLINE ? state.getShape(this, pos) : VoxelShape.EMPTY;
            boolean fluid = context.fluids() == ClipContext.Fluid.ANY && !getFluidState(pos).isEmpty();
            if (fluid || crosses(outline, x, y, z, from, dx, dy, dz)) {
                return new BlockHitResult(HitResult.Type.BLOCK, new BlockPos(x, y, z));
            }
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return new BlockHitResult(HitResult.Type.MISS, BlockPos.containing(to.x, to.y, to.z));
    }

    /** Whether the segment start + t * (dx, dy, dz), t in 0..1, passes through the shape placed at the block. */
    private static boolean crosses(VoxelShape shape, int bx, int by, int bz, Vec3 from, double dx, double dy, double dz) {
        if (shape.isEmpty()) return false;
        double[] range = {0.0, 1.0};
        return slab(range, from.x, dx, bx + shape.min(Direction.Axis.X), bx + shape.max(Direction.Axis.X))
                && slab(range, from.y, dy, by + shape.min(Direction.Axis.Y), by + shape.max(Direction.Axis.Y))
                && slab(range, from.z, dz, bz + shape.min(Direction.Axis.Z), bz + shape.max(Direction.Axis.Z));
    }

    /** Narrows the t range to where one coordinate lies between min and max; false when it becomes empty. */
    private static boolean slab(double[] range, double start, double delta, double min, double max) {
        if (delta == 0) return start >= min && start <= max;
        double t0 = (min - start) / delta;
        double t1 = (max - start) / delta;
        range[0] = Math.max(range[0], Math.min(t0, t1));
        range[1] = Math.min(range[1], Math.max(t0, t1));
        return range[0] <= range[1];
    }
}
