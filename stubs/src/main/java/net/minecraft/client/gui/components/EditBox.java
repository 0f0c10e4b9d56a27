// Stand-in for net.minecraft.client.gui.components.EditBox: a one-line text field with a cursor, selection, length limit and change listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A single-line text field: typed characters replace the selection up to maxLength, a few keys
 * edit or move the cursor, and text changes call the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /** The cursor, and the other end of the selection (equal when nothing is selected). */
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the length limit) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            moveCursorTo(Math.min(cursorPos, maxLength), false);
            changed();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setHighlightPos(int pos) {
        highlightPos = clamp(pos);
    }

    /** Typed characters replace the selection; control characters and the formatting sign are refused. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int codepoint = event.codepoint();
        if (codepoint >= 32 && codepoint != 127 && codepoint != '§') insertText(Character.toString(codepoint));
        return true;
    }

    /** Backspace (42), Delete (76), Left (80), Right (79), Home (74) and End (77) edit the text. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // No shift selection, word steps or clipboard keys here, which the game's field has.
        switch (event.key()) {
            case 42 -> deleteFrom(cursorPos - 1);
            case 76 -> deleteFrom(cursorPos + 1);
            case 80 -> moveCursorTo(cursorPos - 1, false);
            case 79 -> moveCursorTo(cursorPos + 1, false);
            case 74 -> moveCursorTo(0, false);
            case 77 -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = getX() + (bordered ? 4 : 0);
        // Every character counts as wide as '0' here, where the game measures the real text from
        // its scroll offset.
        int column = (int) Math.round((event.x() - textX) / Math.max(1.0, font.width("0")));
        moveCursorTo(column, false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF707070);
        } else {
            // Only the text is drawn here, with no cursor, selection highlight or scrolling as in
            // the game.
            graphics.text(font, value, textX, textY, 0xFFE0E0E0);
        }
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    /** Replaces the selection with text, as much of it as the length limit allows. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - (value.length() - (end - start));
        if (room <= 0) return;
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        changed();
    }

    /** Deletes the selection, or else the text between the cursor and pos. */
    private void deleteFrom(int pos) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        if (start == end) {
            start = Math.min(cursorPos, clamp(pos));
            end = Math.max(cursorPos, clamp(pos));
        }
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
        changed();
    }

    private void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = clamp(pos);
        if (!extendSelection) highlightPos = cursorPos;
    }

    private int clamp(int pos) {
        return Math.max(0, Math.min(pos, value.length()));
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }
}
