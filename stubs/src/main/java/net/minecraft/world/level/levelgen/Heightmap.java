// Stand-in for net.minecraft.world.level.levelgen.Heightmap: the kinds of column heights a chunk answers.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** One above the highest block that is not air. */
        WORLD_SURFACE,
        /** One above the highest block that stops movement or holds fluid, leaves not counted. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
