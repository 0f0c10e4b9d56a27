// Stand-in for net.minecraft.client.KeyMapping: a named key binding with its bound key, held state and counted clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    /** A keyboard binding; a negative key code means unbound by default. */
    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = keyCode < 0 ? InputConstants.UNKNOWN : InputConstants.Type.KEYBOARD.getOrCreate(keyCode);
        this.key = this.defaultKey;
        ALL.put(name, this);
        resetMapping();
    }

    /** Every mapping created so far, in creation order. */
    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    /** A key went down: each mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** A key went down or up: each mapping bound to it takes that held state. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.isDown = down;
    }

    /** Rebuilds the key-to-mappings lookup after bindings changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) {
            if (!m.isUnbound()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean isDown() {
        return isDown;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && key.equals(InputConstants.Type.KEYBOARD.getOrCreate(event.key()));
    }

    /** The bound key's name as stored in options.txt, e.g. key.keyboard.b. */
    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** A group of key mappings in the controls list. */
    public record Category(Identifier id) {
        public static final Category MULTIPLAYER = new Category(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
