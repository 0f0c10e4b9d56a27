// Stand-in for net.minecraft.world.level.storage.LevelResource: a named place inside a world's save folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** The save folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
