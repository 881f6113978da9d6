package com.dormelio.util;

import java.util.HashMap;

/**
 * A pool of reusable {@link PooledObject} instances of one class.
 */
public abstract class ObjectPool
{
	private static final HashMap<Class, ObjectPool> pools = new HashMap<Class, ObjectPool>();

	/**
	 * Gets the shared pool for a class.
	 * 
	 * @param cls the pooled class
	 * @return the pool
	 */
	public static ObjectPool getInstance(Class cls)
	{
		synchronized (pools)
		{
			ObjectPool pool = pools.get(cls);
			if (pool == null)
			{
				pool = new SimpleObjectPool(cls);
				pools.put(cls, pool);
			}
			return pool;
		}
	}

	/**
	 * Allocates an object from the pool.
	 * 
	 * @return the object, or null on failure
	 */
	public abstract PooledObject alloc();

	/**
	 * Returns an object to the pool.
	 * 
	 * @param obj the object
	 */
	public abstract void free(PooledObject obj);

	/**
	 * Checks that a class can be pooled.
	 * 
	 * @param cls the class
	 * @return the class
	 * @throws IllegalArgumentException if it is not a PooledObject
	 */
	protected Class checkClass(Class cls)
	{
		if (!PooledObject.class.isAssignableFrom(cls))
			throw new IllegalArgumentException("Class " + cls.getName() + " does not extend PooledObject.");
		return cls;
	}
}
