/*
 * Implements the Unix flavour of the platform layer on top of GenericPlatform. The constructor
 * marks the platform as Unix and starts a background thread that collects text from /etc release
 * files, a few /proc files and, on Solaris, two system commands; it stores the combined text in
 * the inherited details field. The filename helpers lowercase names, hide them with a leading dot,
 * and strip slashes. App lookup tries the literal path, then searches $PATH. Launching and opening
 * files go through Runtime.exec.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Implementation of the Platform interface providing support for Unix
 * platforms such as Linux and Solaris.
 */
class UnixPlatform extends GenericPlatform
{
	/** Characters that filterFilename() must remove from the filename. */
	private static final String ILLEGAL_FILENAME_CHARACTERS = "/";

	/**
	 * Construct a Unix platform.  A background thread reads Unix-specific
	 * system files and runs system commands to gather platform details.
	 */
	public UnixPlatform()
	{
		super();
		platform = Platform.PLATFORM_UNIX;

		// The constructor does not wait for this thread. Until the thread finishes, details keeps
		// whatever value it held before, and it is replaced only if something was gathered.
		final Thread initializer = new WorkerThread("Platform Details Harvester")
		{
			@Override
			public void run()
			{
				List<File> infoFiles = new ArrayList<File>();
				List<String[]> commands = new ArrayList<String[]>();

				File etc = new File("/etc");

				if (etc.isDirectory())
				{
					// Keeps names such as "os-release" or "lsb-release". Empty or non-regular
					// entries are dropped just below.
					String[] names = etc.list(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							return name.endsWith("release");
						}
					});

					for (int ix = 0; ix < names.length; ix++)
					{
						File f = new File(etc, names[ix]);
						if (f.isFile() && f.length() != 0L) infoFiles.add(f);
					}
				}

				// This reads the inherited opSystem field, so only a Solaris setting adds the two
				// command runs.
				if (opSystem == Platform.OS_SOLARIS)
				{
					commands.add(new String[]{"/usr/sbin/psrinfo", "-pv"});

					commands.add(new String[]{"/usr/sbin/prtconf"});
				}

				// These files are added on every Unix system. If one cannot be opened, the
				// exception is caught and logged, and its section is left out because its buffer
				// stays empty.
				infoFiles.add(new File("/proc/cpuinfo"));
				infoFiles.add(new File("/proc/meminfo"));
				infoFiles.add(new File("/proc/version"));

				StringBuffer result = new StringBuffer(256);
				Iterator<File> itr = infoFiles.iterator();
				while (itr.hasNext())
				{
					File f = itr.next();
					StringBuffer fbuf = new StringBuffer(1024);

					FileReader fr = null;
					BufferedReader br = null;

					try
					{
						fr = new FileReader(f);
						br = new BufferedReader(fr);

						for (; ;)
						{
							// Caps each file's contribution at roughly 4096 characters and skips
							// blank lines. For example, with 4000 characters already buffered, a
							// 100-character line gives 4100 > 4096, so reading stops instead of
							// truncating the line.
							if (fbuf.length() >= 4096) break;

							String text = br.readLine();
							if (text == null) break;

							text = text.trim();
							if (text.length() == 0) continue;

							if (text.length() + fbuf.length() > 4096) break;

							fbuf.append(text + "\n");
						}
					}
					catch (Throwable t)
					{
						if (PlatformDebug.GENERAL.show())
							LogSupport.message(this, "run", "Exception processing " + f + ": " +
							                                Debug.getStackTrace(t));
					}
					finally
					{
						// Each close has its own try, so a failure closing the reader still lets
						// the FileReader be closed.
						try
						{
							br.close();
						}
						catch (Throwable ignored)
						{
						}
						try
						{
							fr.close();
						}
						catch (Throwable ignored)
						{
						}
					}

					// Each file's section begins with a header such as "===== cpuinfo =====".
					// Sections are separated by a blank line.
					if (fbuf.length() > 0)
					{
						if (result.length() > 0) result.append("\n");
						result.append("===== " + f.getName() + " =====\n");
						result.append(fbuf.toString());
					}
				}

				Iterator<String[]> cmdItr = commands.iterator();
				while (cmdItr.hasNext())
				{
					String[] cmd = cmdItr.next();

					StringBuffer output = new StringBuffer(4096);
					int status;

					try
					{
						// Standard output and error go into the same buffer, with a 20-second
						// limit per command.
						status =
							ProcessUtils.exec(cmd, output, output, (20 * 1000L), true);
					}
					catch (Throwable t)
					{
						// A marker status used when the command could not run. The command line
						// and any partial output are still recorded under it.
						status = -65536;
						if (PlatformDebug.GENERAL.show())
							LogSupport.message(this, "run", "Exception processing " + cmd[0] +
							                                ": " + Debug.getStackTrace(t));
					}

					if (result.length() > 0) result.append("\n");
					result.append("===== Command status=" + status + " =====\n");
					for (int ix = 0; ix < cmd.length; ix++)
					{
						if (ix > 0) result.append(" ");
						result.append(cmd[ix]);
					}

					result.append("\n" + output);
				}

				if (result.length() > 0)
				{
					details = result.toString();
					if (PlatformDebug.GENERAL.show())
						LogSupport.message(this, "run", details);
				}
			}
		};

		// Marked as a daemon so that gathering details never keeps the JVM alive at exit.
		initializer.setDaemon(true);
		initializer.start();
	}

	@Override
	public String cleanFilename(String filename, boolean visible)
	{
		// Example: "My File.txt" with visible=false becomes ".my_file.txt". A name already
		// starting with a dot is not given a second one.
		String name = filename.toLowerCase(Locale.ENGLISH).replaceAll(" ", "_");

		// hidden files on Unix start with a dot
		if (!visible && !filename.startsWith("."))
		{
			name = "." + name;
		}
		return name;
	}

	@Override
	public String filterFilename(String filename)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < filename.length(); i++)
		{
			char ch = filename.charAt(i);
			// Only '/' is removed, so "a/b.txt" becomes "ab.txt".
			if (ILLEGAL_FILENAME_CHARACTERS.indexOf(ch) == -1) b.append(ch);
		}
		return b.toString();
	}

	private String getEnvironmentVariable(String variableName)
	{
		try
		{
			// On Java 1.5+ the value comes from System.getenv. Otherwise a shell echoes it, and a
			// non-zero exit or blank output yields null.
			if (Platform.checkJavaVersion("1.5+"))
				return System.getenv(variableName);

			// Otherwise ask the shell for the value

			Process proc =
				Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "echo $" + variableName});
			StringBuffer b = new StringBuffer();
			int result = ProcessUtils.getProcessOutput(proc, b, null, -1L);
			if (result != 0) return null;
			String var = b.toString().trim();
			if (var.length() == 0) return null;
			return var;
		}
		catch (Throwable t)
		{
			LogSupport.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));
			return null;
		}
	}

	@Override
	public File findAppByReference(String appRef)
	{
		File app = new File(appRef);
		if (app.exists() && app.isFile()) return app;

		// The $PATH search runs only for bare names. The first regular file found, in PATH order,
		// wins.
		if (appRef.indexOf(File.separator) == -1)
		{
			// The app reference has no path separators, do a $PATH search
			String paths = getEnvironmentVariable("PATH");
			if (paths == null) return null;

			StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
			while (st.hasMoreTokens())
			{
				String path = st.nextToken();
				File dir = new File(path);
				if (dir.exists() && dir.isDirectory())
				{
					app = new File(dir, appRef);
					if (app.exists() && app.isFile()) return app;
				}
			}
		}

		return null;
	}

	@Override
	public boolean launchApp(File app)
	{
		return launchApp(app, null);
	}

	@Override
	public boolean launchApp(File app, File document)
	{
		String[] cmd;
		if (document != null)
		{
			cmd = new String[2];
			cmd[0] = app.getAbsolutePath();
			cmd[1] = document.getAbsolutePath();
		}
		else
		{
			cmd = new String[1];
			cmd[0] = app.getAbsolutePath();
		}

		try
		{
			Process p = Runtime.getRuntime().exec(cmd);
			ProcessUtils.ignoreProcessOutput(p);
			// Success is whatever ProcessUtils.isProcessRunning reports for the started process,
			// not an exit status. Output is handed to ProcessUtils first.
			return ProcessUtils.isProcessRunning(p);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	@Override
	public boolean openFile(File file)
	{
		String[] cmd;
		// GNOME is detected through getEnvironmentVariable, while KDE is checked with
		// System.getenv directly. If neither desktop is found, the method returns false without
		// starting any process.
		if (getEnvironmentVariable("GNOME_DESKTOP_SESSION_ID") != null)
		{
			cmd = new String[2];
			cmd[0] = "gnome-open";
			cmd[1] = file.getAbsolutePath();
		}
		else if ("true".equalsIgnoreCase(System.getenv("KDE_FULL_SESSION")))
		{
			cmd = new String[3];
			cmd[0] = "kfmclient";
			cmd[1] = "exec";
			cmd[2] = file.getAbsolutePath();
		}
		else
			return false;

		try
		{
			Process p = Runtime.getRuntime().exec(cmd);
			ProcessUtils.ignoreProcessOutput(p);
			return ProcessUtils.isProcessRunning(p);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
}
