package com.dormelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for running external processes and collecting their output.
 */
public class ProcessUtils
{
	/** The status returned when the time limit passes. */
	public static final int STATUS_TIMEOUT = Integer.MIN_VALUE;

	/** The status returned when the waiting thread is interrupted. */
	public static final int STATUS_INTERRUPTED = Integer.MIN_VALUE + 1;

	/** Not instantiable. */
	private ProcessUtils()
	{
	}

	/**
	 * Runs a command and collects its output.
	 * 
	 * @param cmd the command and its arguments
	 * @param out receives the standard output, or null to discard it
	 * @param err receives the error output (may be null, or the same buffer as out)
	 * @param timeoutMs the time limit in milliseconds, or -1 for none
	 * @param killOnTimeout true to destroy the process when the time limit passes
	 * @return the exit status, {@link #STATUS_TIMEOUT} or {@link #STATUS_INTERRUPTED}
	 * @throws IOException if the command cannot be started
	 */
	public static int exec(String[] cmd, StringBuffer out, StringBuffer err, long timeoutMs, boolean killOnTimeout)
		throws IOException
	{
		Process p = Runtime.getRuntime().exec(cmd);
		int status = getProcessOutput(p, out, err, timeoutMs);
		if (status == STATUS_TIMEOUT && killOnTimeout)
			p.destroyForcibly();
		return status;
	}

	/**
	 * Collects the output of a running process until it exits.
	 * 
	 * @param p the process
	 * @param out receives the standard output, or null to discard it
	 * @param err receives the error output (may be null, or the same buffer as out)
	 * @param timeoutMs the time limit in milliseconds, or -1 for none
	 * @return the exit status, {@link #STATUS_TIMEOUT} or {@link #STATUS_INTERRUPTED}
	 * @throws IOException if the process's input cannot be closed
	 */
	public static int getProcessOutput(Process p, StringBuffer out, StringBuffer err, long timeoutMs)
		throws IOException
	{
		p.getOutputStream().close();
		Thread outReader = drain(p.getInputStream(), out);
		Thread errReader = drain(p.getErrorStream(), err);
		try
		{
			if (timeoutMs < 0)
				p.waitFor();
			else if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
				return STATUS_TIMEOUT;
			outReader.join();
			errReader.join();
			return p.exitValue();
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			return STATUS_INTERRUPTED;
		}
	}

	/**
	 * Discards the output of a process so that it cannot block on a full pipe.
	 * 
	 * @param p the process
	 */
	public static void ignoreProcessOutput(Process p)
	{
		drain(p.getInputStream(), null);
		drain(p.getErrorStream(), null);
	}

	/**
	 * Tests whether a process is still running, or ran without error.
	 * 
	 * @param p the process
	 * @return true if it has not exited, or exited with status 0
	 */
	public static boolean isProcessRunning(Process p)
	{
		return p.isAlive() || p.exitValue() == 0;
	}

	private static Thread drain(final InputStream in, final StringBuffer buf)
	{
		Thread t = new WorkerThread("Process output reader")
		{
			@Override
			public void run()
			{
				char[] chunk = new char[1024];
				try (Reader r = new InputStreamReader(in))
				{
					int n;
					while ((n = r.read(chunk)) >= 0)
					{
						if (buf != null)
							buf.append(chunk, 0, n);
					}
				}
				catch (IOException ex)
				{
					// the process went away
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
}
