package com.dormelio.util;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.Map;

/**
 * <p>
 * Utilities for use with Guice.
 * </p>
 * 
 */
public class GuiceUtils
{
	/**
	 * Dumps details of all bindings accessable from a given injector, starting with its ancestors. Results are
	 * written to standard output.
	 * 
	 * @param injector the injector for which bindings should be dumped.
	 * @return the depth of the injector's ancestry.
	 */
	public static final int dumpBindings(Injector injector)
	{
		Injector parent = injector.getParent();
		int indent;

		if (parent == null)
		{
			indent = 1;
		}
		else
		{
			// Recursing first prints the ancestors before this injector; the root returns 1.
			indent = dumpBindings(parent) + 1;
		}

		Map<Key<?>, Binding<?>> bindings = injector.getBindings();
		// The header is indented one level less than its bindings. The root header has no indent
		// and its bindings two spaces; a child's header has two spaces and its bindings four.
		for (int l = 0; l < indent - 1; l++)
		{
			System.out.print("  ");
		}
		System.out.println("Bindings for injector " + System.identityHashCode(injector) + ":");
		for (Map.Entry<Key<?>, Binding<?>> entry : bindings.entrySet())
		{
			for (int l = 0; l < indent; l++)
			{
				System.out.print("  ");
			}
			System.out.println(entry.getKey() + " => " + entry.getValue());
		}

		return indent;
	}
}
