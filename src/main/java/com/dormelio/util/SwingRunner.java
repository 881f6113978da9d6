package com.dormelio.util;

/**
 * Runs tasks on the user interface's event thread, or on a thread that stands in for it.
 */
public interface SwingRunner
{
	/**
	 * Tests whether the calling thread is the event thread.
	 * 
	 * @return true if so
	 */
	boolean isEventDispatchThread();

	/**
	 * Queues a task to run later on the event thread.
	 * 
	 * @param r the task
	 */
	void invokeLater(Runnable r);

	/**
	 * Runs a task on the event thread and waits for it to finish.
	 * 
	 * @param r the task
	 * @throws InterruptedException if the wait is interrupted
	 */
	void invokeAndWait(Runnable r) throws InterruptedException;

	/**
	 * Runs a task now if the caller is the event thread, else queues it.
	 * 
	 * @param r the task
	 */
	void invokeOnEventThread(Runnable r);
}
