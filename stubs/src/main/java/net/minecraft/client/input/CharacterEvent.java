// Stand-in for net.minecraft.client.input.CharacterEvent: one typed character (a code point) with its modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
