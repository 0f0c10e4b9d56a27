// Stand-in for net.minecraft.core.HolderLookup: lookups of registry elements; here only the name of a set of registries.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to several registries (see {@link RegistryAccess}). */
    interface Provider {
    }
}
