package com.dormelio.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>
 * Basic set implementation that is backed by an ArrayList. This implementation enforces set semantics but does not
 * support SortedSet operations. The hashCode() operation is O(n) and should be avoided in most cases (but is required
 * to implement the set contract).
 * </p>
 * 
 */
public class ArraySet<T> extends AbstractSet<T>
{
	/**
	 * Members keep insertion order, so first() and last() are the earliest and latest added
	 * members, not the smallest and largest values.
	 */
	private List<T> members;

	/**
	 * Construct an initially empty set.
	 */
	public ArraySet()
	{
		members = new ArrayList<T>();
	}

	public ArraySet(int initialCapacity)
	{
		members = new ArrayList<T>(initialCapacity);
	}

	/**
	 * Construct an initially populated set.
	 * 
	 * @param c the collection to contribute members to set
	 */
	public ArraySet(Collection<? extends T> c)
	{
		members = new ArrayList<T>(c.size());
		addAll(c);
	}

	/**
	 * Construct an initially populated set.
	 * 
	 * @param set the set from which to copy member objects
	 */
	public ArraySet(Set<? extends T> set)
	{
		// Copied without duplicate checks, because a Set source already has no duplicates.
		members = new ArrayList<T>(set);
	}

	/**
	 * Construct a view on a subset of another set.
	 * 
	 * @param src the source set, from which the view is constructed.
	 * @param fromIdx the low endpoint (inclusive) of the subSet.
	 * @param toIdx the high endpoint (exclusive) of the subSet.
	 */
	private ArraySet(ArraySet<T> src, int fromIdx, int toIdx)
	{
		if (fromIdx < 0 || toIdx > src.size())
		{
			throw new IllegalArgumentException();
		}
		// The view shares storage with the source. Adding through the view inserts into the source
		// list, and structural changes to the source invalidate the view.
		members = src.members.subList(fromIdx, toIdx);
	}

	public boolean add(T o)
	{
		// Linear scan by equals(), so each add is O(n).
		if (members.contains(o))
		{
			return false;
		}
		else
		{
			members.add(o);
			return true;
		}
	}

	public int size()
	{
		return members.size();
	}

	public Iterator<T> iterator()
	{
		return members.iterator();
	}

	public T first()
	{
		if (members.isEmpty())
		{
			throw new NoSuchElementException();
		}
		return members.get(0);
	}

	public T last()
	{
		if (members.isEmpty())
		{
			throw new NoSuchElementException();
		}
		return members.get(members.size() - 1);
	}

	public ArraySet<T> subSet(T fromElement, T toElement)
	{
		// Both elements must be members, with fromElement at or before toElement; otherwise this
		// throws IllegalArgumentException. toElement is excluded: for a, b, c added in that order,
		// subSet(a, c) holds a and b.
		int fromIdx = members.indexOf(fromElement);
		int toIdx = members.indexOf(toElement);
		return new ArraySet<T>(this, fromIdx, toIdx);
	}

	public ArraySet<T> headSet(T toElement)
	{
		int toIdx = members.indexOf(toElement);
		return new ArraySet<T>(this, 0, toIdx);
	}

	public ArraySet<T> tailSet(T fromElement)
	{
		int fromIdx = members.indexOf(fromElement);
		return new ArraySet<T>(this, fromIdx, members.size());
	}
}
