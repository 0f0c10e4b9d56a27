// Stand-in for net.minecraft.ChatFormatting: the 16 chat colours (real values) and the formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    BLACK(0, 0x000000),
    DARK_BLUE(1, 0x0000AA),
    DARK_GREEN(2, 0x00AA00),
    DARK_AQUA(3, 0x00AAAA),
    DARK_RED(4, 0xAA0000),
    DARK_PURPLE(5, 0xAA00AA),
    GOLD(6, 0xFFAA00),
    GRAY(7, 0xAAAAAA),
    DARK_GRAY(8, 0x555555),
    BLUE(9, 0x5555FF),
    GREEN(10, 0x55FF55),
    AQUA(11, 0x55FFFF),
    RED(12, 0xFF5555),
    LIGHT_PURPLE(13, 0xFF55FF),
    YELLOW(14, 0xFFFF55),
    WHITE(15, 0xFFFFFF),
    BOLD(17, null),
    ITALIC(20, null);

    private final int id;
    private final Integer color;

    ChatFormatting(int id, Integer color) {
        this.id = id;
        this.color = color;
    }

    /** The format with this id (0-15 are the colours), or null. */
    public static ChatFormatting getById(int id) {
        for (ChatFormatting format : values()) {
            if (format.id == id) return format;
        }
        return null;
    }

    public boolean isColor() {
        return this.color != null;
    }

    /** The RGB colour, or null for a format that is not a colour. */
    public Integer getColor() {
        return this.color;
    }
}
