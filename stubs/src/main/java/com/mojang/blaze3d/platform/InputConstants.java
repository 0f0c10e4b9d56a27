// Stand-in for com.mojang.blaze3d.platform.InputConstants: keys as USB-HID scancodes, their names, and which are held down.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * The codes here follow USB-HID numbering, so "a" is 4, unlike Minecraft, whose keyboard keys use
 * GLFW key codes where "a" is 65.
 */
public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1, "key.keyboard.unknown");

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /** Whether the key with this scancode is held down right now. */
    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** Records a press or release; the keyboard of the game calls this. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    /** The key with this name (as saved in the options, e.g. "key.keyboard.b"), or UNKNOWN. */
    public static Key getKey(String name) {
        if (name.startsWith("key.keyboard.")) {
            String rest = name.substring("key.keyboard.".length());
            for (int code = 0; code < 256; code++) {
                if (rest.equals(Type.keyboardName(code))) return Type.KEYBOARD.getOrCreate(code);
            }
        }
        // Any name that matches no code gives UNKNOWN in this stub, unlike Minecraft, which throws
        // for an unknown key name.
        return UNKNOWN;
    }

    public enum Type {
        KEYBOARD;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int code) {
            if (code == UNKNOWN.value) return UNKNOWN;
            return keys.computeIfAbsent(code, c -> {
                String name = keyboardName(c);
                return new Key(c, name == null ? "key.keyboard.unknown" : "key.keyboard." + name);
            });
        }

        /** The name of a scancode: letters 4-29, digits 30-39, then the named keys; null when it has none. */
        private static String keyboardName(int code) {
            if (code >= 4 && code <= 29) return String.valueOf((char) ('a' + code - 4));
            if (code >= 30 && code <= 38) return String.valueOf((char) ('1' + code - 30));
            if (code >= 58 && code <= 69) return "f" + (code - 57);
            return switch (code) {
                case 39 -> "0";
                case 40 -> "enter";
                case 41 -> "escape";
                case 42 -> "backspace";
                case 43 -> "tab";
                case 44 -> "space";
                case 45 -> "minus";
                case 46 -> "equal";
                case 47 -> "left.bracket";
                case 48 -> "right.bracket";
                case 49 -> "backslash";
                case 51 -> "semicolon";
                case 52 -> "apostrophe";
                case 53 -> "grave.accent";
                case 54 -> "comma";
                case 55 -> "period";
                case 56 -> "slash";
                case 57 -> "caps.lock";
                case 73 -> "insert";
                case 74 -> "home";
                case 75 -> "page.up";
                case 76 -> "delete";
                case 77 -> "end";
                case 78 -> "page.down";
                case 79 -> "right";
                case 80 -> "left";
                case 81 -> "down";
                case 82 -> "up";
                case 88 -> "keypad.enter";
                case 224 -> "left.control";
                case 225 -> "left.shift";
                case 226 -> "left.alt";
                case 227 -> "left.win";
                case 228 -> "right.control";
                case 229 -> "right.shift";
                case 230 -> "right.alt";
                case 231 -> "right.win";
                default -> null;
            };
        }
    }

    public static final class Key {
        /** The scancode, -1 for UNKNOWN. */
        private final int value;
        private final String name;

        private Key(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /** The saved name, e.g. "key.keyboard.left.shift". */
        public String getName() {
            return name;
        }

        /** A readable label made from the name: "key.keyboard.left.shift" gives "Left Shift". */
        public Component getDisplayName() {
            String[] words = name.substring(name.lastIndexOf("keyboard.") + "keyboard.".length()).split("\\.");
            StringBuilder label = new StringBuilder();
            for (String word : words) {
                if (!label.isEmpty()) label.append(' ');
                label.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return Component.literal(label.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
