// Stand-in for net.minecraft.world.level.ClipContext: a ray to cast through the world and what stops it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block blocks;
    private final Fluid fluids;

    public ClipContext(Vec3 from, Vec3 to, Block blocks, Fluid fluids, Entity entity) {
        this.from = from;
        this.to = to;
        this.blocks = blocks;
        this.fluids = fluids;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    Block blocks() {
        return blocks;
    }

    Fluid fluids() {
        return fluids;
    }

    /** Which block shape stops the ray. */
    public enum Block {
        /** The outline shape (what the cursor selects). */
        OUTLINE
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        ANY
    }
}
