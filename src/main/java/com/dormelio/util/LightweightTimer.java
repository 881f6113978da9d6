package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once after a delay, on a shared daemon timer thread. The task may reschedule itself from its run
 * method.
 */
public class LightweightTimer
{
	private static final Timer timer = new Timer("LightweightTimer", true);

	private final Runnable task;
	private TimerTask pending = null;

	/**
	 * Creates a timer for a task.
	 * 
	 * @param task the task to run
	 */
	public LightweightTimer(Runnable task)
	{
		this((byte) 0, task);
	}

	/**
	 * Creates a timer for a task.
	 * 
	 * @param priority the priority class of the task (all tasks share one timer thread)
	 * @param task the task to run
	 */
	public LightweightTimer(byte priority, Runnable task)
	{
		this.task = task;
	}

	/**
	 * Schedules the task to run once after a delay, replacing any pending run.
	 * 
	 * @param ms the delay in milliseconds
	 */
	public synchronized void scheduleIn(long ms)
	{
		if (pending != null)
			pending.cancel();
		pending = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					LogSupport.exception(task, "run", t, true);
				}
			}
		};
		timer.schedule(pending, Math.max(0L, ms));
	}
}
