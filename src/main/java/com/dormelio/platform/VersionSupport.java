package com.dormelio.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches version strings against version patterns.
 */
public final class VersionSupport
{
	/** Not instantiable. */
	private VersionSupport()
	{
	}

	/**
	 * Matches a version against a pattern: "1.5+" matches 1.5 and every later version, "1.4*" matches every
	 * version of the 1.4 family, anything else only the same version. Parts are compared as numbers, split on
	 * "." and "_"; the version is read up to its first other character ("17.0.15+9-LTS" is 17.0.15).
	 *
	 * @param version the version, e.g. the java.version property
	 * @param pattern the pattern
	 * @return true if the version matches
	 */
	public static boolean matchVersion(String version, String pattern)
	{
		if (version == null || pattern == null)
			return false;

		char kind = pattern.isEmpty() ? ' ' : pattern.charAt(pattern.length() - 1);
		int[] want = parse(pattern);
		int[] have = parse(version);

		if (kind == '*')
		{
			for (int ix = 0; ix < want.length; ix++)
			{
				if (ix >= have.length || have[ix] != want[ix])
					return false;
			}
			return true;
		}

		int cmp = 0;
		for (int ix = 0; cmp == 0 && ix < Math.max(want.length, have.length); ix++)
			cmp = Integer.compare(ix < have.length ? have[ix] : 0, ix < want.length ? want[ix] : 0);
		return kind == '+' ? cmp >= 0 : cmp == 0;
	}

	private static int[] parse(String version)
	{
		List<Integer> parts = new ArrayList<Integer>();
		int value = -1;
		for (int ix = 0; ix <= version.length(); ix++)
		{
			char ch = ix < version.length() ? version.charAt(ix) : '!';
			if (Character.isDigit(ch))
				value = (value < 0 ? 0 : value * 10) + (ch - '0');
			else
			{
				if (value >= 0)
					parts.add(value);
				value = -1;
				if (ch != '.' && ch != '_')
					break;
			}
		}
		int[] result = new int[parts.size()];
		for (int ix = 0; ix < result.length; ix++)
			result[ix] = parts.get(ix);
		return result;
	}
}
