// Stand-in for net.minecraft.network.chat.Component: chat text (literal or translated) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text of this component and its siblings, with translations resolved. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent empty() {
        return new MutableComponent("", null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
