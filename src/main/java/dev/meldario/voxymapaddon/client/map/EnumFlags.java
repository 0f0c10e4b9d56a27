package dev.meldario.voxymapaddon.client.map;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

/** Comma-separated enum flag sets. */
final class EnumFlags
{
	private EnumFlags()
	{
	}

	/**
	 * Reads the enabled flags, uses the fallback when the value is absent and
	 * skips unknown names.
	 */
	static <E extends Enum<E>> EnumSet<E> parse(final Class<E> type, final String value, final Set<E> fallback)
	{
		final EnumSet<E> result = EnumSet.noneOf(type);
		if (value == null)
		{
			// Only null takes the fallback; an empty string yields an empty set.
			result.addAll(fallback);
			return result;
		}
		for (final String part : value.split(","))
		{
			final String name = part.trim();
			if (name.isEmpty())
			{
				continue;
			}
			try
			{
				// Locale.ROOT keeps the case mapping independent of the user's locale.
				result.add(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
			}
			catch (final IllegalArgumentException ignored)
			{
				/* An unknown value must not discard every flag. */
			}
		}
		return result;
	}

	/** Joins the flags' lower-case names with commas. */
	static <E extends Enum<E>> String format(final Set<E> flags)
	{
		final StringJoiner joiner = new StringJoiner(",");
		for (final E flag : flags)
		{
			// Lower-case here and upper-cased again by parse, so written values read back.
			joiner.add(flag.name().toLowerCase(Locale.ROOT));
		}
		return joiner.toString();
	}
}
