// Stand-in for net.minecraft.client.gui.Font: measures and wraps text with a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Every character is this many GUI pixels wide (glyph plus spacing). */
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    /** Width in GUI pixels; "§x" formatting codes take no room. */
    public int width(String text) {
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                chars++;
            }
        }
        return chars * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces (or inside a word too long for a line). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                // A word wider than a line is cut into pieces of at least one character.
                while (width(word) > maxWidth && word.length() > 1) {
                    int cut = Math.max(1, maxWidth / CHAR_WIDTH);
                    lines.add(new Line(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /** One wrapped line. */
    public record Line(String text) implements FormattedCharSequence {
    }
}
