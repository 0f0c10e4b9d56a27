/*
 * A popup menu with a header row and item rows. open sizes and places it near the mouse. render
 * draws it in the current UI style. click and keyPressed handle input and run an item's action.
 * The row highlight comes from the mouse, or from the arrow-style keys when the mouse is off the
 * rows.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MapContextMenu {
	private static final int ROW_H = 18;
	private static final int HEADER_H = 18;
	private static final int PAD_X = 8;

	record Item(Component label, boolean enabled, Runnable action) {
	}

	private List<Item> items = List.of();
	private Component header = Component.empty();
	private boolean open;
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Holds -1 when no row is highlighted.
	 */
	private int highlighted = -1;
	/**
	 * Set when the keyboard moved the highlight, so a mouse that is off the rows does not clear
	 * it.
	 */
	private boolean keyboardHighlight;

	boolean isOpen() {
		return open;
	}

	void open(double mouseX, double mouseY, Component header, List<Item> items, Font font, int screenWidth, int screenHeight) {
		this.header = header;
		this.items = List.copyOf(items);
		int widest = font.width(header);
		for (Item item : this.items)
			widest = Math.max(widest, font.width(item.label()));
		// Width fits the widest text plus padding, capped at the screen width minus 16.
		w = Math.min(screenWidth - 16, widest + PAD_X * 2 + 4);
		// With 3 items the height is 18 + 1 + 54 + 4 = 77.
		h = HEADER_H + 1 + this.items.size() * ROW_H + 4;
		// The menu is kept 8 pixels inside the screen edges. If it cannot fit, the lower bound of
		// 8 wins.
		x = (int) Math.max(8, Math.min(mouseX, screenWidth - w - 8));
		y = (int) Math.max(8, Math.min(mouseY, screenHeight - h - 8));
		highlighted = -1;
		keyboardHighlight = false;
		open = true;
	}

	void close() {
		open = false;
		items = List.of();
		highlighted = -1;
	}

	void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
		if (!open)
			return;
		int hovered = rowAt(mouseX, mouseY);
		// A hovered row always takes over. With no row hovered, a keyboard highlight stays and a
		// mouse highlight is cleared.
		if (hovered >= 0 || !keyboardHighlight) {
			highlighted = hovered;
			keyboardHighlight = false;
		}
		UiStyle style = UiStyles.current();
		if (style.vanilla()) {
			renderVanilla(g, font, style);
			return;
		}
		Shape.fill(g, x, y, w, h, 4.0f, 0xf0121215);
		Shape.stroke(g, x, y, w, h, 4.0f, 1.0f, 0x40ffffff);
		g.fill(x, y, x + w, y + HEADER_H, 0xf01a1a20);
		g.fill(x, y + HEADER_H, x + w, y + HEADER_H + 1, 0x24ffffff);
		g.text(font, header, x + PAD_X, y + 5, 0xff9a9aa6);
		// Rows start 2 pixels below the header, the same offset rowAt uses.
		int bodyY = y + HEADER_H + 2;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			int rowY = bodyY + i * ROW_H;
			// Disabled rows are never drawn as highlighted.
			if (i == highlighted && item.enabled()) {
				Shape.fill(g, x + 2, rowY, w - 4, ROW_H, 3.0f, 0x14ffffff);
				g.fill(x + 2, rowY + 2, x + 4, rowY + ROW_H - 2, 0xff4fa3ff);
			}
			g.text(font, item.label(), x + PAD_X, rowY + 5, item.enabled() ? 0xffe8e8ec : 0xff55555f);
		}
	}

	private void renderVanilla(GuiGraphicsExtractor g, Font font, UiStyle style) {
		style.popup(g, x, y, w, h, 1.0f);
		g.text(font, header, x + PAD_X, y + 5 + 1, 0xffffff55);
		style.headerSeparator(g, x + 4, y + HEADER_H, w - 8, 1.0f);
		int bodyY = y + HEADER_H + 2;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			int rowY = bodyY + i * ROW_H;
			boolean hot = i == highlighted && item.enabled();
			if (hot)
				g.fill(x + 4, rowY, x + w - 4, rowY + ROW_H, -1);
			int color;
			if (!item.enabled())
				color = 0xff707070;
			else if (hot)
				color = 0xff000000;
			else
				color = 0xffffffff;
			g.text(font, item.label(), x + PAD_X, rowY + 5, color, !hot);
		}
	}

	/**
	 * Returns true whenever the menu is open, so the click is consumed. A click inside the menu
	 * that misses every row, such as on the header, does nothing.
	 */
	boolean click(double mouseX, double mouseY) {
		if (!open)
			return false;
		int row = rowAt(mouseX, mouseY);
		if (row >= 0)
			activate(row);
		else if (!inside(mouseX, mouseY))
			close();
		return true;
	}

	boolean keyPressed(int key) {
		if (!open)
			return false;
		// Keys are matched by their raw values. Every key is consumed while the menu is open.
		if (key == 41) {
			close();
		} else if (key == 81 || key == 43) {
			moveHighlight(1);
		} else if (key == 82) {
			moveHighlight(-1);
		} else if ((key == 40 || key == 88 || key == 44) && highlighted >= 0) {
			activate(highlighted);
		}
		return true;
	}

	/**
	 * Moves the highlight to the next enabled row, wrapping around the list. From -1, a step of 1
	 * gives row 0 and a step of -1 gives the last row. If every row is disabled, the highlight
	 * stays as it is.
	 */
	private void moveHighlight(int step) {
		if (items.isEmpty())
			return;
		int index = highlighted;
		for (int tries = 0; tries < items.size(); tries++) {
			index = Math.floorMod(index + step, items.size());
			if (items.get(index).enabled()) {
				highlighted = index;
				keyboardHighlight = true;
				return;
			}
		}
	}

	private void activate(int row) {
		Item item = items.get(row);
		if (!item.enabled())
			return;
		UiStyles.current().click();
		// The item is fetched first, so closing, which empties the list, is safe. The action runs
		// after close, so it can open a new menu without that menu being reset.
		close();
		item.action().run();
	}

	private int rowAt(double mouseX, double mouseY) {
		if (!inside(mouseX, mouseY))
			return -1;
		int startY = y + HEADER_H + 2;
		// Flooring makes points above the body negative instead of rounding them to row 0.
		int row = (int) Math.floor((mouseY - startY) / ROW_H);
		// Rows at or past items.size() are excluded, which covers the 4 padding pixels at the
		// bottom.
		return mouseY >= startY && row >= 0 && row < items.size() ? row : -1;
	}

	private boolean inside(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}
}
