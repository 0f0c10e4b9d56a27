// Stand-in for net.minecraft.core.RegistryAccess: the registries a level sees (dimension types, biomes, blocks).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Serves one lazily built, shared set of registries (fixed dimension types, fixed biomes and the
 * block registry) and hands each out by its key with an unchecked cast.
 */
public final class RegistryAccess implements HolderLookup.Provider {
    private static RegistryAccess builtin;

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    private RegistryAccess() {
    }

    /** The vanilla contents: the three dimension types, the biomes of their levels (the overworld's three) and all blocks. */
    public static synchronized RegistryAccess builtin() {
        if (builtin == null) {
            RegistryAccess access = new RegistryAccess();
            // The game fills these registries from data packs and has many more registries; here
            // only these fixed entries exist, and lookupOrThrow throws for any other registry,
            // such as items or dimensions.
            Registry<DimensionType> types = new Registry<>(Registries.DIMENSION_TYPE, null);
            types.register(Identifier.withDefaultNamespace("overworld"), new DimensionType(-64, 384, 384, true, false, 0.0F));
            types.register(Identifier.withDefaultNamespace("the_nether"), new DimensionType(0, 256, 128, false, true, 0.1F));
            types.register(Identifier.withDefaultNamespace("the_end"), new DimensionType(0, 256, 256, false, false, 0.25F));
            Registry<Biome> biomes = new Registry<>(Registries.BIOME, null);
            biomes.register(Identifier.withDefaultNamespace("plains"), new Biome(true, 0.8F, 0x91BD59, 0x77AB2F, 0x3F76E4));
            biomes.register(Identifier.withDefaultNamespace("desert"), new Biome(false, 2.0F, 0xBFB755, 0xAEA42A, 0x3F76E4));
            biomes.register(Identifier.withDefaultNamespace("snowy_plains"), new Biome(true, 0.0F, 0x80B497, 0x60A17B, 0x3F76E4));
            biomes.register(Identifier.withDefaultNamespace("nether_wastes"), new Biome(false, 2.0F, 0xBFB755, 0xAEA42A, 0x3F76E4));
            biomes.register(Identifier.withDefaultNamespace("the_end"), new Biome(false, 0.5F, 0x8EB971, 0x71A74D, 0x3F76E4));
            access.registries.put(types.key(), types);
            access.registries.put(biomes.key(), biomes);
            access.registries.put(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK);
            builtin = access;
        }
        return builtin;
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) registry;
    }
}
