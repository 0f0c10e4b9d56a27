// Stand-in for me.cortex.voxy.common.world.other.Mapper: a world's id mapper (block states and
// biomes to and from ints) and the bit layout of a packed voxel.
package me.cortex.voxy.common.world.other;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Mapper {
    /*
     * A voxel is one long: block id in bits 0-19, biome id in bits 20-28, light in bits 56-63
     * (block light in the high nibble, sky light in the low one). Block id 0 is air.
     */
    private static final int BLOCK_BITS = 20;
    private static final long BLOCK_MASK = (1L << BLOCK_BITS) - 1;
    private static final int BIOME_SHIFT = 20;
    private static final long BIOME_MASK = (1L << 9) - 1;
    private static final int LIGHT_SHIFT = 56;

    /** Mapping keys keep the entry type in the top 2 bits and the id in the low 30. */
    private static final int BLOCK_STATE_TYPE = 1;
    private static final int BIOME_TYPE = 2;
    private static final int TYPE_SHIFT = 30;

    private final List<StateEntry> states = new ArrayList<>();
    private final Map<BlockState, Integer> stateIds = new HashMap<>();
    private final List<BiomeEntry> biomes = new ArrayList<>();
    private final Map<String, Integer> biomeIds = new HashMap<>();
    /** Receives (packed key, serialized entry) for every new id, so the storage keeps the table. */
    private final BiConsumer<Integer, byte[]> sink;

    public Mapper(BiConsumer<Integer, byte[]> sink) {
        this.sink = sink;
        getIdForBlockState(Blocks.AIR.defaultBlockState());
    }

    public static boolean isAir(long voxel) {
        return (voxel & BLOCK_MASK) == 0;
    }

    public static int getBlockId(long voxel) {
        return (int) (voxel & BLOCK_MASK);
    }

    public static int getBiomeId(long voxel) {
        return (int) ((voxel >>> BIOME_SHIFT) & BIOME_MASK);
    }

    public static int getLightId(long voxel) {
        return (int) (voxel >>> LIGHT_SHIFT) & 0xFF;
    }

    /** The voxel with its block and biome ids replaced; the light is kept. */
    public static long withBlockBiome(long voxel, int blockId, int biomeId) {
        long cleared = voxel & ~(BLOCK_MASK | (BIOME_MASK << BIOME_SHIFT));
        return cleared | (blockId & BLOCK_MASK) | ((biomeId & BIOME_MASK) << BIOME_SHIFT);
    }

    /** Null for an id that was never handed out. */
    public synchronized BlockState getBlockStateFromBlockId(int blockId) {
        return blockId >= 0 && blockId < states.size() ? states.get(blockId).state : null;
    }

    /** The id of the state, handing out the next free id the first time a state is seen. */
    public synchronized int getIdForBlockState(BlockState state) {
        Integer id = stateIds.get(state);
        if (id != null) {
            return id;
        }
        StateEntry entry = new StateEntry(states.size(), state);
        states.add(entry);
        stateIds.put(state, entry.id);
        sink.accept((BLOCK_STATE_TYPE << TYPE_SHIFT) | entry.id, entry.serialize());
        return entry.id;
    }

    /** The id of the biome (by its registry name), handing out the next free id when new. */
    public synchronized int getIdForBiome(Holder<Biome> biome) {
        String name = biome.unwrapKey().map(key -> key.identifier().toString()).orElse("");
        Integer id = biomeIds.get(name);
        if (id != null) {
            return id;
        }
        BiomeEntry entry = new BiomeEntry(biomes.size(), name);
        biomes.add(entry);
        biomeIds.put(name, entry.id);
        sink.accept((BIOME_TYPE << TYPE_SHIFT) | entry.id, entry.serialize());
        return entry.id;
    }

    /** Indexed by biome id. */
    public synchronized BiomeEntry[] getBiomeEntries() {
        return biomes.toArray(new BiomeEntry[0]);
    }

    public synchronized int getBlockStateCount() {
        return states.size();
    }

    /** One block state id; serialized as the block's registry name (its default state on read). */
    public static final class StateEntry {
        public final int id;
        public final BlockState state;

        public StateEntry(int id, BlockState state) {
            this.id = id;
            this.state = state;
        }

        byte[] serialize() {
            Identifier name = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return writeString(name == null ? "minecraft:air" : name.toString());
        }

        /** {@code unknown[0]} is set when the name is not a known block; the state is then air. */
        public static StateEntry deserialize(int id, byte[] data, boolean[] unknown) {
            Identifier name = Identifier.tryParse(readString(data));
            BlockState state = name == null ? null
                    : BuiltInRegistries.BLOCK.get(name).map(holder -> holder.value().defaultBlockState()).orElse(null);
            if (state == null) {
                unknown[0] = true;
                state = Blocks.AIR.defaultBlockState();
            }
            return new StateEntry(id, state);
        }
    }

    /** One biome id, by the biome's registry name. */
    public static final class BiomeEntry {
        public final int id;
        public final String biome;

        public BiomeEntry(int id, String biome) {
            this.id = id;
            this.biome = biome;
        }

        byte[] serialize() {
            return writeString(biome);
        }

        public static BiomeEntry deserialize(int id, byte[] data) {
            return new BiomeEntry(id, readString(data));
        }
    }

    private static byte[] writeString(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(text);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readString(byte[] data) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (IOException e) {
            throw new IllegalArgumentException("bad mapping entry", e);
        }
    }
}
