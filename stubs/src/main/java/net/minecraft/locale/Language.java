// Stand-in for net.minecraft.locale.Language: translations from the mod's en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Lazily loads one shared translation table the first time getInstance is called and answers every
 * lookup from it.
 */
public class Language {
    private static final String FILE = "assets/voxymapaddon/lang/en_us.json";
    private static volatile Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            language = load();
            instance = language;
        }
        return language;
    }

    /** Reads the game's own entries the mod shows, then the mod's lang file when it is on the class path. */
    private static Language load() {
        // Unlike the game, which reads its full language files for the chosen language, only these
        // few game keys are known here, plus those in the mod's file.
        Map<String, String> table = new HashMap<>();
        table.put("gui.done", "Done");
        table.put("gui.cancel", "Cancel");
        table.put("options.on", "ON");
        table.put("options.off", "OFF");
        table.put("screenshot.success", "Saved screenshot as %s");
        table.put("biome.minecraft.plains", "Plains");
        table.put("biome.minecraft.desert", "Desert");
        table.put("biome.minecraft.snowy_plains", "Snowy Plains");
        table.put("biome.minecraft.nether_wastes", "Nether Wastes");
        table.put("biome.minecraft.the_end", "The End");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(FILE)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file leaves the keys untranslated.
        }
        return new Language(table);
    }

    public boolean has(String key) {
        return this.table.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return this.table.getOrDefault(key, fallback);
    }
}
