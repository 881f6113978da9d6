package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Platform services for Windows. Native helpers are looked up by class name, so a missing helper
 * only turns off that one feature and its methods fall back to GenericPlatform or return null or
 * UNKNOWN.
 */
public final class WindowsPlatform extends GenericPlatform {

    //-------------------------------------------------------------------------
    //  Static constants
    //-------------------------------------------------------------------------

    private static final int NANOS_PER_MILLI = 1000000;

    private static final String LOOKUP_API = "com.dormelio.platform.windows.WinAppLookup";
    private static final String SYSTEM_API = "java.lang.System";
    private static final String WINTIME_API = "com.dormelio.platform.windows.WinTime";
    private static final String PLATFORM_API = "com.dormelio.platform.windows.WinPlatform";
    private static final String CPUINFO_API = "com.dormelio.platform.windows.WinCPUInfo";
    private static final String SCREEN_READER_INFO_API = "com.dormelio.platform.windows.WinScreenReaderInfo";

    private static final String EXECUTABLE_EXTENSION = ".exe";
    private static final String ILLEGAL_FILENAME_CHARACTERS = "/\\:*?\"<>|";

    /**
     * Implemented by the class named in CPUINFO_API. An instance exists only if that class could
     * be loaded and created at class initialization.
     */
    static public interface CPUInfoAPI
    {
        public int getCPUCount();

        public long getCPUFrequency(int cpu);
    }

    /**
     * Implemented by the class named in SCREEN_READER_INFO_API. The result follows the Platform
     * TRUE/FALSE/UNKNOWN convention that usingScreenReader() passes on.
     */
    static public interface ScreenReaderInfoAPI
    {
        public int usingScreenReader();
    }


    //-------------------------------------------------------------------------
    //  Static variables
    //-------------------------------------------------------------------------

    /** AppLookupAPI implementation instance */
    private static AppLookupAPI lookup = null;

    /** CPUInfoAPI implementation instance */
    private static CPUInfoAPI  cpuInfo = null;

    /**
     * A non-null class field means that timer is usable. currentTimeMillis() sets it to null after
     * the first failed call, so a broken timer is never tried again.
     */
    private static Class<?> milliTimeCls = null;
    private static Method milliTimeMth = null;
    /**
     * Fixed once at class load. Adding it to milliTime() gives wall-clock milliseconds as they
     * stood at that moment, and later changes to the system clock do not move it.
     */
    private static long milliTimeOff = 0;

    private static Class<?> nanoTimeCls = null;
    private static Method nanoTimeMth = null;
    /**
     * Kept in nanoseconds. For example, if currentTimeMillis() is 1,000 and nanoTime() is
     * 5,000,000 at load, the offset is 995,000,000. A later nanoTime() of 7,000,000 then yields
     * (7,000,000 + 995,000,000) / 1,000,000 = 1,002 ms.
     */
    private static long nanoTimeOff = 0;

    private static ScreenReaderInfoAPI screenReaderInfo = null;

    /**
     * Set only by evaluateTimers(). While it is false, currentTimeMillis() prefers nanoTime()
     * whenever that timer is available.
     */
    private static boolean avoidNanoTimer = false;

    //-------------------------------------------------------------------------
    //  Statics
    //-------------------------------------------------------------------------

    static
    {
        // early load the native library
        try
        {
            // Loading this class first means the native library is in place before the other
            // helper classes are created. A failure here is logged only in debug mode and does not
            // stop the remaining steps.
            Class<?> platformCls = Class.forName(PLATFORM_API);
            Method getVersionMth = platformCls.getMethod("getVersion");

            String version = (String)getVersionMth.invoke(null);
            LogSupport.message("Loaded native library WinPlatform, version " + version);
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }
        }

        // initialize the lookup instance
        try
        {
            // Each helper has its own try block, so one missing or failing class leaves the others
            // usable.
            Class cls = Class.forName(LOOKUP_API);
            lookup = (AppLookupAPI)cls.newInstance();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }

            // ignore
            lookup = null;
        }

        // initialize the CPU info instance
        try
        {
            Class cls = Class.forName(CPUINFO_API);
            cpuInfo = (CPUInfoAPI)cls.newInstance();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }

            // ignore
            cpuInfo = null;
        }

        // initialize the screen reader info instance
        try
        {
            Class cls = Class.forName(SCREEN_READER_INFO_API);
            screenReaderInfo = (ScreenReaderInfoAPI)cls.newInstance();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }

            // ignore
            screenReaderInfo = null;
        }

        // prepare reflective access to com/dormelio/platform/windows/WinTime milliTime()
        try
        {
            milliTimeCls = Class.forName(WINTIME_API);
            milliTimeMth = milliTimeCls.getMethod("milliTime");

            // Offset that aligns milliTime() with System.currentTimeMillis().
            milliTimeOff = System.currentTimeMillis() - ((Long)milliTimeMth.invoke(null)).longValue();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }

            // ignore
            milliTimeCls = null;
        }

        // prepare reflective access to java.lang.System nanoTime()
        try
        {
            nanoTimeCls = Class.forName(SYSTEM_API);
            nanoTimeMth = nanoTimeCls.getMethod("nanoTime");

            // Offset (in nanoseconds) that aligns nanoTime() with System.currentTimeMillis().
            nanoTimeOff = System.currentTimeMillis() * (long)NANOS_PER_MILLI - ((Long)nanoTimeMth.invoke(null)).longValue();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }

            // ignore
            nanoTimeCls = null;
        }

        // Logged without a debug check because, with neither timer, every call falls through to
        // System.currentTimeMillis().
        if ((milliTimeCls == null) && (nanoTimeCls == null))
        {
            LogSupport.message(WindowsPlatform.class, "<clinit>", "currentTimeMillis() degraded by no milliTime() or nanoTime()");
        }
    }

    //-------------------------------------------------------------------------
    //  Variables
    //-------------------------------------------------------------------------

    /** Operating system */
    private int winOS = 0;

    //-------------------------------------------------------------------------
    //  Construction & Initialization
    //-------------------------------------------------------------------------

    /**
     * Create a new Windows platform instance.
     */
    public WindowsPlatform()
    {
        String name = System.getProperty("os.name");

        // The test order matters. The NT prefix is checked first, the other keys are substring
        // matches, and the last is a prefix match, so the first match wins. The keys come from
        // i18n strings, not literals.
        if (name.startsWith(i18n.getString(StringsProperties.WINPLATFORM_WINNTPREFIX)))
            winOS = Platform.OS_WINDOWS_NT;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WIN95KEY)) != -1)
            winOS = Platform.OS_WINDOWS_95;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WIN98KEY)) != -1)
            winOS = Platform.OS_WINDOWS_98;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WINMEKEY)) != -1)
            winOS = Platform.OS_WINDOWS_ME;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WIN2KKEY)) != -1)
            winOS = Platform.OS_WINDOWS_2K;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WINXPKEY)) != -1)
            winOS = Platform.OS_WINDOWS_XP;
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WIN2003KEY)) != -1)
            winOS = Platform.OS_WINDOWS_XP;    // Windows Server 2003 is treated as XP
        else if (name.indexOf(i18n.getString(
                StringsProperties.WINPLATFORM_WINVISTAKEY)) != -1)
            winOS = Platform.OS_WINDOWS_VISTA;
        else if (name.startsWith(i18n.getString(
                StringsProperties.WINPLATFORM_WIN7KEY)))
                winOS = Platform.OS_WINDOWS_7;
        else
            winOS = 0;      // unknown
        // make logic extra robust
        if ((winOS == Platform.OS_WINDOWS_NT) && (version == 5))
        {
            // This remap runs after the name tests, so a host first classed as NT ends up as 2K or
            // XP depending on version.
            winOS = Platform.OS_WINDOWS_2K;
        }
        if ((winOS == Platform.OS_WINDOWS_NT) && (version == 6))
        {
            winOS = Platform.OS_WINDOWS_XP;
        }

        // This must run after winOS is final, because evaluateTimers() only measures for 95
        // through XP. On those systems the constructor blocks for about 1.5 seconds.
        evaluateTimers();

        // systeminfo runs on its own thread so the constructor does not wait for it. details is
        // only assigned after the command finishes with non-empty output, and until then it keeps
        // its earlier value.
        Thread t = new WorkerThread("System Info Gatherer") {
            @Override
            public void run()
            {
                String[] cmd = {"systeminfo"};

                try
                {
                    StringBuffer result = new StringBuffer(256);
                    // The error output is collected only when debug logging could print it.
                    StringBuffer error =
                            PlatformDebug.GENERAL.show() ? new StringBuffer() : null;
                    int status = ProcessUtils.exec(
                            cmd, result, error, -1, false);
                    if (PlatformDebug.GENERAL.show() && (status != 0))
                    {
                        LogSupport.message(this, "run", "Error invoking " +
                                cmd[0] + ": " + status + (error != null ? " " +
                                error.toString() : ""));
                    }

                    if (result.length() > 0)
                    {
                        WindowsPlatform.this.details = filterOutput(result.toString());

                        if (PlatformDebug.GENERAL.show())
                        {
                            LogSupport.message(this, "run", WindowsPlatform.this.details);
                        }
                    }
                }
                catch (Throwable t)
                {
                    if (PlatformDebug.GENERAL.show())
                    {
                        LogSupport.message(this, "run",
                                "Exception invoking " + cmd[0] +
                                ": " + Debug.getStackTrace(t));
                    }
                }
            }


            /**
             * Filter the systeminfo output to trim blank lines and
             * remove any potentially identifiable information including:
             *  - machine name
             *  - registered user name
             *  - registered organization name
             *  - product ID
             *  - Windows and system directories
             *  - device path of boot volume
             *  - page file location
             *  - domain name
             *  - server name
             *  - NIC Name
             *  - DHCP settings
             *  - local IP assignments
             *  - the list of installed hotfixes
             * @param input the String to be filtered
             * @return the filtered String
             */
            private String filterOutput(String input)
            {
                // Splitting uses the JVM line separator, with "\r\n" as the default. Output lines
                // are always joined with "\n", and blank lines and surrounding whitespace are
                // dropped.
                String[] lines = input.split(
                        System.getProperty("line.separator", "\r\n"));
                if ((lines == null) || (lines.length == 0))
                {
                    return "";
                }

                boolean discard = false;
                StringBuilder sb = new StringBuilder(input.length());
                for (int ix=0; ix<lines.length; ix++)
                {
                    String line = lines[ix].trim();
                    if (line.length() < 1)
                    {
                        continue;
                    }

                    // skip the "[nn]: ..." entries following a suppressed header
                    if (discard)
                    {
                        if (line.startsWith("["))
                        {
                            continue;
                        }
                        discard = false;
                    }
                    // These are prefix tests on the English systeminfo labels. "Page File
                    // Location" has no colon, so any continuation of that label also matches.
                    if (line.startsWith("Host Name:") ||
                        line.startsWith("Registered Owner:") ||
                        line.startsWith("Registered Organization:") ||
                        line.startsWith("Product ID:") ||
                        line.startsWith("Windows Directory:") ||
                        line.startsWith("System Directory:") ||
                        line.startsWith("Boot Device:") ||
                        line.startsWith("Page File Location") ||
                        line.startsWith("Domain:") ||
                        line.startsWith("Logon Server:") ||
                        line.startsWith("Connection Name:") ||
                        line.startsWith("DHCP Enabled:") ||
                        line.startsWith("DHCP Server:"))
                    {
                        continue;
                    }
                    if (line.startsWith("IP address"))
                    {
                        discard = true;
                        continue;
                    }
                    // The Hotfix header line is kept, and only the "[nn]" entries that follow it
                    // are dropped.
                    sb.append(line + "\n");
                    if (line.startsWith("Hotfix"))
                    {
                        discard = true;
                    }
                }

                return sb.toString();
            }
        };
        t.start();
    }

    /**
     * Measure nanotime() reliability
     *
     * On some machines the nanotimer drifts badly.
     * To determine if this is the case, we sample nanotime() and millitime()
     * over an interval.  We then compute the ratio of time from the two timers.
     * If that ratio is off by even a small amount, we should avoid nanotime()
     * ... we use millitime().
     * We do this check during initialization and then hard-wire the choice into
     * currentTimeMillis().
     * Settings used:
     * Measurement interval: 1.5 seconds
     * Acceptable nanos/millis ratio: within 0.4% of 1 (0.996 to 1.004).
     */
    private void evaluateTimers()
    {
        // only checked on Windows 95 through XP
        if ((milliTimeCls != null) && (nanoTimeCls != null) &&
           ((winOS >= Platform.OS_WINDOWS_95) &&
            (winOS <= Platform.OS_WINDOWS_XP)))
        {
            try
            {
                // Both timers are converted to aligned milliseconds before the interval is taken.
                // The nano reading is truncated to whole milliseconds first.
                long startN = ((Long)nanoTimeMth.invoke(null)).longValue() + nanoTimeOff;
                startN = startN / (long)NANOS_PER_MILLI;
                long startM = ((Long)milliTimeMth.invoke(null)).longValue() + milliTimeOff;

                Thread.sleep(1500);

                long endN = ((Long)nanoTimeMth.invoke(null)).longValue() + nanoTimeOff;
                endN = endN / (long)NANOS_PER_MILLI;
                long endM = ((Long)milliTimeMth.invoke(null)).longValue() + milliTimeOff;

                double diffN = endN - startN;
                double diffM = endM - startM;
                // For example, diffM = 1500 with diffN = 1507 gives a ratio of 1.00467, which is
                // off by more than 0.004, so the nanotimer is avoided. diffN = 1505 gives 1.00333,
                // which is accepted.
                if (Math.abs((diffN / diffM) - 1) > 0.004)
                {
                    LogSupport.message("Nanotimer appears unreliable. Using millitimer.");
                    LogSupport.message("  diffN: " + diffN + "   diffM: " +
                                      (endM - startM));
                    avoidNanoTimer = true;
                }
                else
                {
                    LogSupport.message("Using nanotimer. It scored " +
                                      (diffN / diffM));
                }
            }
            catch (Exception t)
            {
                // Nobody's home
                LogSupport.message("mxyzptlk!");
            }
        }
    }

    //-------------------------------------------------------------------------
    //  Public interface (Platform overrides)
    //-------------------------------------------------------------------------

    /**
     * Get the platform type.
     *
     * @return     the platform type, one of the PFORM_*
     *             values defined by {@link Platform}.
     */
    @Override
    public int getPlatform()
    {
        return 1;
    }


    /**
     * Get the operating system type.
     *
     * @return     the operating system type, one of the OS_*
     *             values defined by {@link Platform}.
     */
    @Override
    public int getOS()
    {
        return winOS;
    }


    /**
     * Get the number of CPUs in the system.
     *
     * @return the number of CPUs in the computer
     */
    @Override
    public int getCPUCount()
    {
        if (cpuInfo != null)
        {
            return cpuInfo.getCPUCount();
        }
        else
        {
            return super.getCPUCount();
        }
    }

    /**
     * Get the frequency of the specified CPU
     *
     * @param cpuNum The index of the CPU (0 & up)
     *
     * @return the frequency of the CPU
     */
    @Override
    public long getCPUFrequency(int cpuNum)
    {
        if (cpuInfo != null)
        {
            return cpuInfo.getCPUFrequency(cpuNum);
        }
        else
        {
            return super.getCPUFrequency(cpuNum);
        }
    }

    /**
     * Get the value of an environment variable.
     *
     * @param variableName The environment variable name
     *
     * @return the value or null if not defined
     */
    private String getEnvironmentVariable(String variableName)
    {
        try
        {
            // On Java 1.5 or later System.getenv is used. Only older runtimes start a command
            // processor and read its echoed output.
            if (Platform.checkJavaVersion("1.5+"))
                return System.getenv(variableName);
            else
            {
                String cmdProc;
                switch (getOS())
                {
                    // Windows 95, 98 and ME
                    case Platform.OS_WINDOWS_95:
                    case Platform.OS_WINDOWS_98:
                    case Platform.OS_WINDOWS_ME:
                        cmdProc = "command.com";
                        break;

                    default:
                        cmdProc = "cmd.exe";
                        break;
                }
                Process proc = Runtime.getRuntime().exec(
                    new String[] { cmdProc, "/c", "echo", "%" + variableName + "%" });
                StringBuffer b = new StringBuffer();
                int result = ProcessUtils.getProcessOutput(proc, b, null, -1);
                // A non-zero exit status from the command processor is reported as null. Any
                // exception is logged and also gives null.
                if (result != 0)
                    return null;
                else
                    return b.toString().trim();
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));
            return null;
        }
    }

    /**
     * Get the platform-specific directory in which to place preference files.
     *
     * @return     the preferences directory, or null if none was found.
     */
    @Override
    public File getPreferencesDir()
    {
        // Lookup order: %APPDATA% if it names an existing directory, then "Application Data" under
        // user.home if it exists, then user.home itself. The result is null only when user.home is
        // not set.
        String path = getEnvironmentVariable("APPDATA");
        if ((path != null) && (path.length() > 0))
        {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory())
            {
                return dir;
            }
        }

        String userhome = System.getProperty("user.home");
        if (userhome != null)
        {
            File dir = new File(userhome, "Application Data");
            if (dir.exists())
            {
                return dir;
            }
        }

        return (userhome != null) ? new File(userhome) : null;
    }


    /**
     * Get the platform-specific directory in which to place native libaries.
     * No such directory is used on Windows.
     *
     * @return     always null.
     */
    public File nativeLibDir()
    {
        return null;
    }


    /**
     * Get the root directory used in relative pathnames in the log file.
     * This doesn't have to be the current directory or root of a file system.
     *
     * @return  The root directory for making relative pathnames in the log.
     */
    @Override
    public File getLogRelPathRoot()
    {
        // The empty path resolves against the working directory at the time of the call, so the
        // root follows the working directory rather than being fixed once.
        return new File(new File("").getAbsolutePath());
    }

    /**
     * Filter the given file name string to make sure that there are no
     * characters that are not allowed on the platform.
     *
     * @param    filename  file name to filter.
     *
     * @return   a filtered file name with the illegal characters removed.
     */
    @Override
    public String filterFilename(String filename)
    {
        // Illegal characters are removed, not replaced. For example, "a:b?.txt" becomes "ab.txt".
        // A null filename throws NullPointerException.
        StringBuffer buff = new StringBuffer();
        for (int ix=0; ix<filename.length(); ix++)
        {
            char ch = filename.charAt(ix);
            if (ILLEGAL_FILENAME_CHARACTERS.indexOf(ch) == -1)
            {
                buff.append(ch);
            }
        }
        return buff.toString();
    }


    /**
     * Find an application that can open a file of the given MIME type.
     *
     * @param    mimeType   MIME type for which to find a matching application.
     *
     * @return   an application file, or null if none was found.
     */
    @Override
    public File findAppByMIME(String mimeType)
    {
        String extension = getExtensionFromMimeInternal(mimeType);
        return findAppByExtension(extension);
    }


    /**
     * Find an application that can open a file with the given extension.
     *
     * @param    extension  file extension for which to find a matching
     *                      application, with leading period.
     *
     * @return   an application file, or null if none was found.
     */
    @Override
    public File findAppByExtension(String extension)
    {
        if (lookup != null)
        {
            return lookup.findAppByExtension(extension);
        }
        return null;
    }


    /**
     * Find a matching application by file reference.
     *
     * @param    appRef refers to an application, which may be a fully-qualified
     *                  application pathname or base filename.
     *
     * @return   an application file, or null if none was found.
     */
    @Override
    public File findAppByReference(String appRef)
    {
        // first check to see if an executable file with this name exists
        File app = new File(appRef);
        if (app.exists() && app.isFile())
        {
            return app;
        }

        // if not, try adding the executable extension
        if (!appRef.endsWith(EXECUTABLE_EXTENSION))
        {
            app = new File(appRef + EXECUTABLE_EXTENSION);
            if (app.exists() && app.isFile())
            {
                return app;
            }
        }

        // maybe we can still find it on the filesystem real quick
        if (appRef.indexOf(File.separator) == -1)
        {
            String path = getEnvironmentVariable("PROGRAMFILES");
            if (path != null)
            {
                File programFilesDir = new File(path);

                String appName = appRef;
                if (!appRef.endsWith(EXECUTABLE_EXTENSION))
                {
                    appName += EXECUTABLE_EXTENSION;
                }
                // Depth 2 covers Program Files itself plus two levels of subdirectories below it.
                app = findFile(programFilesDir, appName, 2);
                if (app != null)
                {
                    return app;
                }
            }

            String paths = getEnvironmentVariable("PATH");
            if (paths != null)
            {
                // StringTokenizer skips empty entries, so doubled separators in PATH cause no
                // lookup in the working directory.
                StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
                while (st.hasMoreTokens())
                {
                    File dir = new File(st.nextToken());
                    if (dir.exists() && dir.isDirectory())
                    {
                        app = new File(dir, appRef);
                        if (app.exists() && app.isFile())
                        {
                            return app;
                        }

                        if (!appRef.endsWith(EXECUTABLE_EXTENSION))
                        {
                            app = new File(dir, appRef + EXECUTABLE_EXTENSION);
                            if (app.exists() && app.isFile())
                            {
                                return app;
                            }
                        }
                    }
                }
            }
        }

        // not found
        return null;
    }


    /**
     * Find the named file in the given directory.
     *
     * @param directory          search directory
     * @param name               file name to search for
     * @param recursionDepth     recursion depth (-1 for no limit)
     *
     * @return the file found or null if not found
     */
    private File findFile(File directory, String name, int recursionDepth)
    {
        File f = null;
        if (directory.isDirectory())
        {
            f = new File(directory, name);
            if (f.exists() && f.isFile())
            {
                return f;
            }

            // Any negative depth only goes further negative and never reaches 0, which is why -1
            // means no limit. The search is depth-first, and the first match in listFiles() order
            // is returned.
            if (recursionDepth != 0)
            {
                File[] fs = directory.listFiles();
                // listFiles() returns null for directories that cannot be read
                for (int idx=0; fs != null && idx<fs.length; idx++)
                {
                    if (fs[idx].isDirectory())
                    {
                        f = findFile(fs[idx], name, recursionDepth-1);
                        if (f != null)
                        {
                            return f;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Launch an application.
     *
     * @param    app        File object referring to the application to be launched.
     *
     * @return   true if the application was launched.
     */
    @Override
    public boolean launchApp(File app)
    {
        return launchApp(app, null);
    }


    /**
     * Launch an application passing it a document of interest.
     *
     * @param    app        File object referring to the application to be launched.
     * @param    document   File object referring to a document of interest
     *                      for the launched application.
     *
     * @return   true if the application was launched.
     */
    @Override
    public boolean launchApp(File app, File document)
    {
            // the program and its document as an argument list: no command processor reads them
            String[] cmd = new String[1];
            if (document != null)
            {
                cmd = new String[2];
            }
            cmd[0]=app.getAbsolutePath();
            if (document != null)
            {
                cmd[1]=document.getAbsolutePath();
            }
            try
            {
                Process p = Runtime.getRuntime().exec(cmd);
                ProcessUtils.ignoreProcessOutput(p);
                // Success is judged by ProcessUtils.isProcessRunning right after start. An
                // IOException from exec gives false.
                return ProcessUtils.isProcessRunning(p);
            }
            catch (IOException ex)
            {
            }
            return false;
    }


    /**
     * Open a file in its default application.
     *
     * @param    file       File object referring to the file to be opened.
     *
     * @return   true if the file was opened.
     */
    @Override
    public boolean openFile(File file)
    {
            // Windows 95, 98 and ME use command.com, and everything else, including unknown (0),
            // uses cmd.exe.
            String cmdProc = null;
            switch (getOS())
            {
                // Windows 95, 98 and ME
                case Platform.OS_WINDOWS_95:
                case Platform.OS_WINDOWS_98:
                case Platform.OS_WINDOWS_ME:
                    cmdProc = "command.com";
                    break;

                default:
                    cmdProc = "cmd.exe";
                    break;
            }
            String[] cmd = new String[5];
            cmd[0]=cmdProc;
            cmd[1]="/c";
            cmd[2]="start";
            // "start" takes its first quoted argument as the window title. The empty title keeps
            // the quoted file path from being used as the title, and the quotes keep paths with
            // spaces intact.
            cmd[3]="\"\"";
            cmd[4]="\"" + file.getAbsolutePath() + "\"";
            try
            {
                Process p = Runtime.getRuntime().exec(cmd);
                ProcessUtils.ignoreProcessOutput(p);
                return ProcessUtils.isProcessRunning(p);
            }
            catch (IOException ex)
            {
            }
            return false;
    }


    @Override
    public long currentTimeMillis()
    {
        // Preference order: nanoTime() unless evaluateTimers() ruled it out, then milliTime(),
        // then System.currentTimeMillis(). Both native results are shifted by the offsets captured
        // at class load.
        if ((nanoTimeCls != null) && !avoidNanoTimer)
        {
            try
            {
                long result = ((Long)nanoTimeMth.invoke(null)).longValue() + nanoTimeOff;
                return result / (long)NANOS_PER_MILLI;
            }
            catch (Throwable t)
            {
                LogSupport.message(this, "currentTimeMillis", "nanoTime failed: " + t);
                nanoTimeCls = null;
            }
        }

        if (milliTimeCls != null)
        {
            try
            {
                return ((Long)milliTimeMth.invoke(null)).longValue() + milliTimeOff;
            }
            catch (Throwable t)
            {
                LogSupport.message(this, "currentTimeMillis", "milliTime failed: " + t);
                milliTimeCls = null;
            }
        }

        return System.currentTimeMillis();
    }

    /** Check whether or not a screen reader is running.
     *  @return 1 (TRUE), 0 (FALSE), or -1 (UNKNOWN).
     */
    @Override
    public int usingScreenReader()
    {
        int result;

        // The debug switch wins over the native query, so a screen reader can be simulated on any
        // machine.
        if (PlatformDebug.PRETEND_USING_SCREEN_READER.isEnabled())
        {
            result = Platform.TRUE;
        }
        else if (screenReaderInfo != null)
        {
            result = screenReaderInfo.usingScreenReader();
        }
        else
        {
            result = Platform.UNKNOWN;
        }

        if (PlatformDebug.GENERAL.show())
        {
            // Values outside TRUE/FALSE/UNKNOWN are logged as "#" followed by the number, and are
            // still returned unchanged.
            String resultStr = result == Platform.TRUE ? "TRUE" :
                    result == Platform.FALSE ? "FALSE" :
                    result == Platform.UNKNOWN ? "UNKNOWN" :
                    "#" + result;

            LogSupport.message(this, "usingScreenReader", "Returned " + resultStr);
        }

        return result;
    }
}
