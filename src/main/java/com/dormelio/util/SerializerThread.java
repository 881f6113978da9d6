package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

/**
 * A daemon thread, started when created, that runs queued tasks one at a time in the order they were queued.
 */
public class SerializerThread extends Thread
{
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	/**
	 * Creates and starts the thread.
	 * 
	 * @param name the thread name
	 * @param grp the thread group, or null for the caller's
	 */
	public SerializerThread(String name, ThreadGroup grp)
	{
		super(grp, name);
		setDaemon(true);
		start();
	}

	/**
	 * Queues a task.
	 * 
	 * @param r the task
	 */
	public void invokeLater(Runnable r)
	{
		synchronized (queue)
		{
			queue.addLast(r);
			queue.notifyAll();
		}
	}

	/**
	 * Queues a task and waits for it to finish.
	 * 
	 * @param r the task
	 * @throws InterruptedException if the wait is interrupted
	 * @throws InvocationTargetException wrapping what the task threw
	 */
	public void invokeAndWait(final Runnable r) throws InterruptedException, InvocationTargetException
	{
		if (isProcessingThread())
		{
			// queued behind the task that is running it, it would wait for ever
			try
			{
				r.run();
			}
			catch (Throwable t)
			{
				throw new InvocationTargetException(t);
			}
			return;
		}
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
				finally
				{
					synchronized (done)
					{
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done)
		{
			while (!done[0])
				done.wait();
		}
		if (failure[0] != null)
			throw new InvocationTargetException(failure[0]);
	}

	/**
	 * Tests whether the caller is this thread.
	 * 
	 * @return true if so
	 */
	public boolean isProcessingThread()
	{
		return Thread.currentThread() == this;
	}

	@Override
	public void run()
	{
		for (;;)
		{
			Runnable r;
			synchronized (queue)
			{
				while (queue.isEmpty())
				{
					try
					{
						queue.wait();
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}
				r = queue.removeFirst();
			}
			try
			{
				r.run();
			}
			catch (Throwable t)
			{
				LogSupport.exception(r, "run", t, true);
			}
		}
	}
}
