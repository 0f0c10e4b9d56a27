// Stand-in for net.minecraft.network.chat.MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** Either {@code text} (a literal) or {@code key} with {@code args} (a translation) is set. */
    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(this.key == null ? this.text : translate());
        for (Component sibling : this.siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** Fills %s and %n$s (1-based) with the arguments; %% is a percent sign. A bad format shows as written. */
    private String translate() {
        String format = Language.getInstance().getOrDefault(this.key, this.key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            if (i + 1 >= format.length()) {
                return format;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                if (next >= this.args.length) return format;
                out.append(argString(this.args[next++]));
                i += 2;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j == i + 1 || j + 1 >= format.length() || format.charAt(j) != '$' || format.charAt(j + 1) != 's') {
                    return format;
                }
                int index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                if (index < 0 || index >= this.args.length) return format;
                out.append(argString(this.args[index]));
                i = j + 2;
            }
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        // A read-only view here; Minecraft's MutableComponent hands back its own list, which
        // callers can change.
        return Collections.unmodifiableList(this.siblings);
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the whole style here; Minecraft merges the given style over the current one,
        // keeping what the new style leaves unset.
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = this.style.applyFormat(format);
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
