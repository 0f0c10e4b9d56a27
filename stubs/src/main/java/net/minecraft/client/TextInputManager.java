// Stand-in for net.minecraft.client.TextInputManager: remembers which screen currently takes text input.
package net.minecraft.client;

public class TextInputManager {
    /** The screen taking text input, or null. */
    public Object owner;

    public void startTextInput(Object owner) {
        this.owner = owner;
    }

    public void stopTextInput(Object owner) {
        if (this.owner == owner) this.owner = null;
    }
}
