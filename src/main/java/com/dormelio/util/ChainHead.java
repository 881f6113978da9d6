package com.dormelio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The free list of an object pool: a chain of {@link PooledObject}s linked through their poNext fields, newest
 * first.
 */
public class ChainHead
{
	private PooledObject first = null;

	/**
	 * Creates an empty chain.
	 * 
	 * @return the chain
	 */
	public static ChainHead getInstance()
	{
		return new ChainHead();
	}

	/**
	 * Creates an empty chain.
	 * 
	 * @param size the expected size (a single chain serves any size)
	 * @return the chain
	 */
	public static ChainHead getInstance(int size)
	{
		return new ChainHead();
	}

	/**
	 * Adds an object as the newest in the chain.
	 * 
	 * @param obj the object
	 */
	public synchronized void insert(PooledObject obj)
	{
		obj.poNext = first;
		first = obj;
	}

	/**
	 * Removes the newest object from the chain.
	 * 
	 * @return the object, or null if the chain is empty
	 */
	public synchronized PooledObject remove()
	{
		PooledObject obj = first;
		if (obj != null)
		{
			first = obj.poNext;
			obj.poNext = null;
		}
		return obj;
	}

	/**
	 * Starts a scavenge; the caller holds the chain's lock until {@link #endScavenge()}.
	 * 
	 * @return an iterator from the newest object to the oldest, whose remove() drops the last object returned
	 */
	public Iterator beginScavenge()
	{
		return new Iterator()
		{
			private PooledObject prev = null;
			private PooledObject last = null;
			private PooledObject next = first;

			public boolean hasNext()
			{
				return next != null;
			}

			public Object next()
			{
				if (next == null)
					throw new NoSuchElementException();
				if (last != null)
					prev = last;
				last = next;
				next = next.poNext;
				return last;
			}

			public void remove()
			{
				if (last == null)
					throw new IllegalStateException();
				if (prev == null)
					first = next;
				else
					prev.poNext = next;
				last.poNext = null;
				last = null;
			}
		};
	}

	/**
	 * Ends a scavenge.
	 */
	public void endScavenge()
	{
	}
}
