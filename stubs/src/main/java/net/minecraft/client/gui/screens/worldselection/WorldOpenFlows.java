// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: hands a new-world request to the game's world creator.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Passes the request to Minecraft.worldCreator; without one, no world is created. */
    public <T, R> void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<T, R> dimensions, Screen parent) {
        if (minecraft.worldCreator != null) minecraft.worldCreator.accept(new Request(levelId, settings, options));
    }

    public record Request(String levelId, LevelSettings settings, WorldOptions options) {
    }
}
