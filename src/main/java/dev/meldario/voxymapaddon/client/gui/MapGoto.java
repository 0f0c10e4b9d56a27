/*
 * Parses go-to text into a target of either two coordinates (x z, with y left null) or three (x y
 * z). Also filters which characters can be typed.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.WaypointText;

final class MapGoto {
	private MapGoto() {
	}

	static Target parse(String text) {
		if (text == null)
			return null;
		// Runs of whitespace, commas or semicolons separate the parts, so "10, -5" gives x 10, z
		// -5 and no y.
		String[] parts = text.trim().split("[\\s,;]+");
		if (parts.length == 2) {
			var x = WaypointText.parseCoordinate(parts[0]);
			var z = WaypointText.parseCoordinate(parts[1]);
			// Any part that fails to parse makes the whole target null.
			return x != null && z != null ? new Target(x, null, z) : null;
		}
		if (parts.length != 3)
			return null;
		var x = WaypointText.parseCoordinate(parts[0]);
		var y = WaypointText.parseCoordinate(parts[1]);
		var z = WaypointText.parseCoordinate(parts[2]);
		return x != null && y != null && z != null ? new Target(x, y, z) : null;
	}

	/**
	 * Only digits, '-', space, ',' and ';' are accepted.
	 */
	static boolean allowedCharacter(int codePoint) {
		return Character.isDigit(codePoint) || codePoint == '-' || codePoint == ' ' || codePoint == ',' || codePoint == ';';
	}

	record Target(int x, Integer y, int z) {
	}
}
