package com.dormelio.util;

/**
 * Base class of the library's own background threads.
 */
public class WorkerThread extends Thread
{
	/**
	 * Creates a worker thread that runs its own run method.
	 */
	public WorkerThread()
	{
		super();
	}

	/**
	 * Creates a named worker thread that runs its own run method.
	 * 
	 * @param name the thread name
	 */
	public WorkerThread(String name)
	{
		super(name);
	}

	/**
	 * Creates a named worker thread for a runnable.
	 * 
	 * @param target the work to run
	 * @param name the thread name
	 */
	public WorkerThread(Runnable target, String name)
	{
		super(target, name);
	}
}
