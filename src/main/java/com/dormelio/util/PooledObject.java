package com.dormelio.util;

/**
 * Base class of objects that are allocated from, and disposed back to, an {@link ObjectPool}.
 */
public abstract class PooledObject
{
	/** The pool that owns this object. */
	ObjectPool poPool = null;

	/** True while the object is in its pool (or not yet allocated). */
	boolean poDisposed = true;

	/** The next object in a chain; free for subclasses to use while the object is allocated. */
	protected PooledObject poNext = null;

	/** The number of times this object has been allocated. */
	int poGeneration = 0;

	/** Set by the scavenger; an object still stale at the next scavenge is dropped. */
	boolean poStale = false;

	/**
	 * Creates a pooled object.
	 */
	public PooledObject()
	{
	}

	/**
	 * Called each time the object is allocated from its pool.
	 */
	public void poInit()
	{
	}

	/**
	 * Called when the object is disposed, before it goes back to its pool.
	 */
	public void poCleanup()
	{
	}

	/**
	 * Cleans the object up and returns it to its pool.
	 */
	public void dispose()
	{
		poCleanup();
		if (poPool != null)
			poPool.free(this);
	}
}
