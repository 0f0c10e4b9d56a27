// Stand-in for net.minecraft.server.level.ServerLevel: a dimension's world on the server: the seed, chunks generated on demand, and its entities.
package net.minecraft.server.level;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final long seed;
    private final ChunkGenerator generator;
    /** Chunks changed since they were generated; they stay loaded (there is no save on disk). */
    private final Set<ChunkPos> changed = ConcurrentHashMap.newKeySet();
    /** The entities here but the client's own player (mobs, items, other players); the client's level shows them while the player is in this dimension. */
    public final List<Entity> entities = new CopyOnWriteArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, BiomeManager.obfuscateSeed(seed));
        this.seed = seed;
        this.generator = new ChunkGenerator(seed, dimension);
    }

    public long getSeed() {
        return seed;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The chunk, generated when it is not loaded yet. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> generator.generate(this, pos));
    }

    /** Sets a block, generating its chunk first; returns the state that was there (null outside the height). */
    public BlockState setBlock(BlockPos pos, BlockState state) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return null;
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        changed.add(chunk.getPos());
        return chunk.setBlockState(pos, state);
    }

    /** Drops an unchanged chunk nobody watches any more; it is generated again when needed. */
    public void unloadChunk(ChunkPos pos) {
        if (!changed.contains(pos)) chunks.remove(pos);
    }
}
