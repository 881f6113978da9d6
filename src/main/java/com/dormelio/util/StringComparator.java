package com.dormelio.util;

import java.util.Comparator;

/**
 * Plain, locale-independent ordering of the string forms of objects.
 */
public class StringComparator implements Comparator<Object>
{
	public int compare(Object o1, Object o2)
	{
		return o1.toString().compareTo(o2.toString());
	}
}
