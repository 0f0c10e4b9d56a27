// Stand-in for net.minecraft.server.packs.resources.ResourceManager: finds resources by id under assets/ on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader classLoader;

    public ResourceManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** The resource "namespace:path" at assets/namespace/path, when it exists. */
    public Optional<Resource> getResource(Identifier id) {
        URL url = classLoader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
