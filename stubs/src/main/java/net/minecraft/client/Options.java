// Stand-in for net.minecraft.client.Options: the client settings and key bindings, read from and saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads options.txt as name:value lines at construction and applies the render distance, cloud
 * setting and key bindings it recognizes, and save() writes back only those entries.
 */
public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger("Options");
    private final File optionsFile;
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 43, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 59, KeyMapping.Category.MISC);
    /** Every key mapping, the mods' included; load() refreshes it. */
    public KeyMapping[] keyMappings;
    public int renderDistance = 12;
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    public boolean backgroundForChatOnly = true;
    public double textBackgroundOpacity = 0.5;

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    /** Takes in every key mapping created so far, then applies the values saved in options.txt. */
    public void load() {
        keyMappings = KeyMapping.all().toArray(new KeyMapping[0]);
        if (optionsFile.isFile()) {
            try {
                for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String name = line.substring(0, colon);
                    String value = line.substring(colon + 1);
                    if (name.equals("renderDistance")) {
                        try {
                            renderDistance = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (name.equals("renderClouds")) {
                        for (CloudStatus status : CloudStatus.values()) {
                            if (status.name().equalsIgnoreCase(value)) cloudStatus.set(status);
                        }
                    }
                    for (KeyMapping m : keyMappings) {
                        if (name.equals("key_" + m.getName())) m.setKey(InputConstants.getKey(value));
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to load options", e);
            }
        }
        KeyMapping.resetMapping();
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("renderDistance:" + renderDistance);
        lines.add("renderClouds:" + cloudStatus.get().name().toLowerCase(Locale.ROOT));
        for (KeyMapping m : keyMappings) lines.add("key_" + m.getName() + ":" + m.saveString());
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    /**
     * Gives the configured distance unchanged in this stub, unlike the game, where a view distance
     * sent by the server caps it.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    /** The text background colour: the given opacity, or the configured one when it applies everywhere. */
    public int getBackgroundColor(float fallbackOpacity) {
        float opacity = backgroundForChatOnly ? fallbackOpacity : (float) textBackgroundOpacity;
        return (int) (opacity * 255.0F) << 24;
    }
}
