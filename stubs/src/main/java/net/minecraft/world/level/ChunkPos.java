// Stand-in for net.minecraft.world.level.ChunkPos: a chunk's x and z coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
