// Stand-in for net.minecraft.client.input.KeyEvent: a key press (key = scancode) with its modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) {
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;

    public boolean hasShiftDown() {
        return (modifiers & MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }
}
