// Stand-in for net.minecraft.network.chat.Style: colour, bold/italic/underline and click/hover events, kept as data.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, null, null);

    private final TextColor color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, boolean bold, boolean italic, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isUnderlined() {
        return this.underlined;
    }

    public ClickEvent getClickEvent() {
        return this.clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return this.hoverEvent;
    }

    public Style withColor(TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.clickEvent, this.hoverEvent);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withUnderlined(Boolean underlined) {
        // Null becomes false here; Minecraft keeps null as unset, so the parent's value applies.
        return new Style(this.color, this.bold, this.italic, Boolean.TRUE.equals(underlined), this.clickEvent, this.hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, clickEvent, this.hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.clickEvent, hoverEvent);
    }

    /** A colour format sets the colour; BOLD and ITALIC set their flag. */
    public Style applyFormat(ChatFormatting format) {
        // Other non-colour formats clear the colour here; Minecraft sets that format's own flag,
        // and RESET yields the empty style.
        return switch (format) {
            case BOLD -> new Style(this.color, true, this.italic, this.underlined, this.clickEvent, this.hoverEvent);
            case ITALIC -> new Style(this.color, this.bold, true, this.underlined, this.clickEvent, this.hoverEvent);
            default -> withColor(format);
        };
    }
}
