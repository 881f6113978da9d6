package com.dormelio.util.log;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Provides a standard interface for console logging.  Provides
 * methods for logging to a consistent log file format.
 *
 */
@Singleton
public class Logger implements LogConstants
{
    /**
     * Receives every entry. It is set once in the constructor and never replaced here.
     */
    private LogEmitter emitter = null;
    /**
     * Passed unchanged to the emitter with each entry. This class never interprets it.
     */
    private byte timestampType = 0;
    /**
     * Both masks are ANDed with the message type bit. The types used here are 1 (log), 2
     * (message), 4 (error) and 8 (exception), so the default of 16 matches none of them and no
     * names are shown until a mask is changed.
     */
    private byte showThreadGroup = 16;
    private byte showThread = 16;

    

    /**
     * Initialize the Logger.
     *
     * @param em the emitter that receives the log entries
     */
    @Inject
    public Logger (LogEmitter em)
    {
        // Assigned before initialize so the instance handed over already has its emitter.
        emitter = em;
        LogSupport.initialize (this, em);
    }

    /**
     * Set the timestamp type for logging.
     *
     * @param kind the new timestamp type
     */
    public void setTimestampType (byte kind)
    {
        this.timestampType = kind;
    }

    /**
     * Get the timestamp type for logging.
     *
     * @return the timestamp type in use
     */
    public byte getTimestampType ()
    {
        return this.timestampType;
    }

    /**
     * Set the thread display mask.
     *
     * @param show the new thread display mask.
     */
    public void setShowThreadMask (byte show)
    {
        this.showThread = show;
    }

    /**
     * Get the thread display mask.
     *
     * @return the thread display mask value.
     */
    public byte getShowThreadMask ()
    {
        return this.showThread;
    }

    /**
     * Set the thread group mask.
     *
     * @param show the new thread group mask value.
     */
    public void setShowThreadGroupMask (byte show)
    {
        this.showThreadGroup = show;
    }

    /**
     * Get the thread group mask.
     *
     * @return the thread group mask value.
     */
    public byte getShowThreadGroupmask ()
    {
        return this.showThreadGroup;
    }

    /**
     * Log a line of plain text to the console.
     *
     * @param msg text of the line to log
     */
    public void log (String msg)
    {
        // Type bit 1 marks plain log lines. The type only decides, against the masks, which
        // context names are shown.
        println ((byte) 1, msg);
    }
    /**
     * Log a line of plain text to the console for the given thread/group.
     *
     * @param forGrp name of thread group to identify for the operation
     * @param forThread name of the thread to identify for the operation
     * @param msg text of the line to log
     */
    public void proxyLog (String forGrp, String forThread, String msg)
    {
        println (forGrp, forThread, (byte) 1, msg);
    }

    /**
     * Log a line of plain text to the console with identification of the
     * object and method executing.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the line to log
     */
    public void log (Object src, String method, String msg)
    {
        println ((byte) 1, getClassName (src)+"."+method+": "+msg);
    }

    /**
     * Log a line of plain text to the console with identification of the
     * object and method executing for the given thread/group.
     *
     * @param forGrp name of thread group to identify for the operation
     * @param forThread name of the thread to identify for the operation
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the line to log
     */
    public void proxyLog (String forGrp, String forThread,
                          Object src, String method, String msg)
    {
        println (forGrp, forThread, (byte) 1,
                 getClassName (src)+"."+method+": "+msg);
    }

    /**
     * Log a line of plain message text to the console.
     *
     * @param msg text of the message line to log
     */
    public void message (String msg)
    {
        // Type bit 2 marks message lines.
        println ((byte) 2, msg);
    }

    /**
     * Log a line of plain message text to the console for the given
     * thread/group.
     *
     * @param forGrp name of thread group to identify for the message
     * @param forThread name of the thread to identify for the message
     * @param msg text of the message line to log
     */
    public void proxyMessage (String forGrp, String forThread, String msg)
    {
        println (forGrp, forThread, (byte) 2, msg);
    }

    /**
     * Log a message line to the console with identification of the object
     * and method executing.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the message line to log
     */
    public void message (Object src, String method, String msg)
    {
        println ((byte) 2, getClassName (src)+"."+method+": "+msg);
    }

    /**
     * Log a message line to the console with identification of the object
     * and method executing and with a non-default timestamp.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the message line to log
     * @param time time of the message
     */
    public void message (Object src, String method, String msg, long time)
    {
        println ((byte) 2, getClassName (src)+"."+method+": "+msg, time);
    }

    /**
     * Log a message line to the console with identification of the object
     * and method executing, for the given thread/group.
     *
     * @param forGrp name of thread group to identify for the message
     * @param forThread name of the thread to identify for the message
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the message line to log
     */
    public void proxyMessage (String forGrp, String forThread,
                              Object src, String method, String msg)
    {
        println (forGrp, forThread, (byte) 2,
                 getClassName (src)+"."+method+": "+msg);
    }

    /**
     * Log an application error to the console.
     *
     * @param msg text of the line to log
     */
    public void error (String msg)
    {
        // Type bit 4 marks errors.
        println ((byte) 4, "Application Error: "+msg);
    }

    /**
     * Log an application error to the console for the given thread/group.
     *
     * @param forGrp name of thread group to identify for the operation
     * @param forThread name of the thread to identify for the operation
     * @param msg text of the line to log
     */
    public void proxyError (String forGrp, String forThread, String msg)
    {
        println (forGrp, forThread, (byte) 4, "Application Error: "+msg);
    }

    /**
     * Log an application error to the console with identification of the
     * object and method executing.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the line to log
     */
    public void error (Object src, String method, String msg)
    {
        println ((byte) 4, "Application error in "+getClassName (src)+"."+
                 method+": "+msg);
    }

    /**
     * Log an application error to the console with identification of the
     * object and method executing for the given thread/group.
     *
     * @param forGrp name of thread group to identify for the operation
     * @param forThread name of the thread to identify for the operation
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param msg text of the line to log
     */
    public void proxyError (String forGrp, String forThread,
                            Object src, String method, String msg)
    {
        println (forGrp, forThread, (byte) 4,
                 "Application error in "+getClassName (src)+"."+method+
                 ": "+msg);
    }

    /**
     * Log information about an exception to the console.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param ex the exception to be logged
     * @param trace if the full stacktrace is to be logged
     */
    public void exception (Object src, String method, Throwable ex,
                           boolean trace)
    {
        exception (src, method, ex, trace, null);
    }

    /**
     * Log information about an exception to the console for a given
     * thread/group.
     *
     * @param forGrp name of thread group to identify for the log
     * @param forThread name of thread to identify for the log
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param ex the exception to be logged
     * @param trace if the full stacktrace is to be logged
     */
    public void proxyException (String forGrp, String forThread,
                                Object src, String method, Throwable ex,
                                boolean trace)
    {
        proxyException (forGrp, forThread, src, method, ex, trace, null);
    }

    /**
     * Log information about an exception to the console.
     *
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param ex the exception to be logged
     * @param trace if the full stacktrace is to be logged
     * @param msg A custom text message to include in the exception report.
     */
    public void exception (Object src, String method, Throwable ex,
                           boolean trace, String msg)
    {
        // Exceptions use type bit 8, so their context can be enabled apart from ordinary errors.
        logException (getThreadContext ((byte) 8), src, method, ex, trace, msg);
    }

    /**
     * Log information about an exception to the console for the given,
     * thread/group.
     *
     * @param forGrp name of thread group to identify for the log
     * @param forThread name of thread to identify for the log
     * @param src object with method doing logging
     * @param method name of method doing logging
     * @param ex the exception to be logged
     * @param trace if the full stacktrace is to be logged
     * @param msg A custom text message to include in the exception report.
     */
    public void proxyException (String forGrp, String forThread,
                                Object src, String method, Throwable ex,
                                boolean trace, String msg)
    {
        logException (getProxyContext (forGrp, forThread, (byte) 8),
                      src, method, ex, trace, msg);
    }

    /**
     * Worker method for exception() and proxyException() in their
     * standard/proxy versions.
     */
    private void logException (String context, Object src, String method,
                               Throwable ex, boolean trace, String msg)
    {
        // Entry layout is "Application Exception[ in Class.method][\nmsg]: " followed by the full
        // stack trace or the exception's toString. For example, method "run" on a com.x.Task with
        // msg "retry" gives "Application Exception in Task.run\nretry: ...".
        StringBuilder entry = new StringBuilder ("Application Exception");
        String where = null;

        // Without a method name no location is printed and null is passed on as where, even if src
        // is given.
        if (method != null)
        {
            where = getClassName (src) + "." + method;
            entry.append (" in ");
            entry.append (where);
        }

        if (msg != null) // If a custom message was supplied, include it...
        {
            entry.append ("\n");
            entry.append (msg);
        }

        entry.append (": ");
        boolean hasValidTrace = false;

        if (trace)
        {
            String stackTrace = Debug.getStackTrace (ex);
            int linePos = stackTrace.indexOf ('\n');
            // A trace counts as valid only if some line after the first holds a frame marker (" at
            // " or a tab then "at "). A trace with only its header line fails this test.
            hasValidTrace = linePos >= 0 ? (stackTrace.indexOf (" at ", linePos) >= 0 ||
                    stackTrace.indexOf ("\tat ", linePos) >= 0) : false;
            entry.append (stackTrace);
        }
        else
        {
            entry.append (ex);
        }

        // Out-of-memory errors get the platform memory status appended, whether or not a trace was
        // requested.
        if (ex instanceof OutOfMemoryError)
        {
            entry.append ("\n" + Platform.getExtendedMemoryStatus ());
        }
        // When the exception's own trace has no frames, a trace of this logging call is appended
        // so the entry still shows where it was reported from.
        if (trace && !hasValidTrace)
        {
            entry.append ("\nReported by: " +
                          Debug.getStackTrace (new Throwable ()));
        }
        // Reported before the entry is emitted, with the same where and msg, either of which may
        // be null.
        ExTRASupport.reportException (where, ex, msg);
        println (context, entry.toString ());
    }

    

    /**
     * Output a console log message for the current thread/group context with a
     * non-default timestamp.
     *
     * @param type type of log message to output.  Multiple type bits are
     * allowed, allowing the same string to be sent to several different log
     * files.  One bit should typically be on in type corresponding to the
     * primary log file for the message.
     *
     * @param str string to write to log stream
     * @param time timestamp value for message
     */
    private void println (byte type, String str, long time)
    {
        // Context is resolved on the calling thread, so these helpers describe whichever thread
        // calls them.
        println (getThreadContext (type), str, time);
    }

    /**
     * Output a console log message for the current thread/group context.
     *
     * @param type type of log message to output.  Multiple type bits are
     * allowed, allowing the same string to be sent to several different log
     * files.  One bit should typically be on in type corresponding to the
     * primary log file for the message.
     *
     * @param str string to write to log stream
     */
    private void println (byte type, String str)
    {
        println (getThreadContext (type), str);
    }

    /**
     * Output a console log message for a given thread/group context.
     *
     * @param grp name of entry thread group
     * @param thr name of entry thread
     * @param type type of log message to output.  Multiple type bits are
     * allowed, allowing the same string to be sent to several different log
     * files.  One bit should typically be on in type corresponding to the
     * primary log file for the message.
     *
     * @param str string to write to log stream
     */
    private void println (String grp, String thr, byte type, String str)
    {
        // Proxy context uses the supplied names instead of the current thread's.
        println (getProxyContext (grp, thr, type), str);
    }

    /**
     * Output a console log message for a given thread/group context.
     *
     * @param context logging context value
     * @param str string to write to log stream
     */
    private void println (String context, String str)
    {
        // The timestamp is taken when the entry is emitted. Callers with an earlier time use the
        // overload that takes one.
        long now = System.currentTimeMillis ();
        println (context, str, now);
    }

    /**
     * Output a console log message for a given thread/group context and
     * with a specific timestamp.
     *
     * @param context logging context value
     * @param str string to write to log stream
     * @param now timestamp for the new log
     */
    private void println (String context, String str, long now)
    {
        // context may be null when the masks hide both names.
        emitter.add (context, str, now, timestampType);
    }

    /**
     * Get the unscoped class name of the given object's class.
     *
     * @param src object being checked for class name.  May be an object
     * instance; a class; or a string name.
     *
     * @return name of class with package scoping removed, or "N/A" if the
     * class cannot be determined.
     */
    private String getClassName (Object src)
    {
        // A null source is shown as "N/A" rather than failing.
        if (src == null)
        {
            return "N/A";
        }

        String full;

        // A string is taken as a class name as given, so it is cut at its last dot like a real
        // class name.
        if (src instanceof String)
        {
            full = (String)src;
        }
        else if (src instanceof Class)
        {
            full = ((Class)src).getName ();
        }
        else
        {
            full = src.getClass ().getName ();
        }

        // No dot gives -1, so substring(0) keeps the whole name. For example, "com.x.Outer$Inner"
        // becomes "Outer$Inner" and "Task" stays "Task".
        int loc = full.lastIndexOf (".");

        return full.substring (loc+1);
    }

    /**
     * Get the current thread/group context string for the given log type.
     * The display of the group and/or thread for a given log depends on
     * the log types being used and on configuration parameters in the
     * instances of {@link #showThreadGroup} and {@link #showThread}.
     *
     * @param type the message type for the log.  Multiple type bits are
     * allowed, allowing the same string to be sent to several different log
     * files.  One bit should typically be on in type corresponding to the
     * primary log file for the message.
     *
     * @return string representing the thread group and thread, or null if
     * neither is to be displayed.
     */
    private String getThreadContext (byte type)
    {
        String threadGroupNm = null;
        String threadNm = null;

        // Both names need a bit shared by all three values. With type 3, group mask 1 and thread
        // mask 2 this test fails and only the group branch below runs, so the thread name is
        // dropped.
        if ((showThreadGroup & showThread & type) != 0)
        {
            Thread thr = Thread.currentThread ();
            ThreadGroup grp = thr.getThreadGroup ();

            threadNm = thr.getName ();

            // A null group is left out.
            if (grp != null)
            {
                threadGroupNm = grp.getName ();
            }
        }
        else if ((showThreadGroup & type) != 0)
        {
            ThreadGroup grp = Thread.currentThread ().getThreadGroup ();

            if (grp != null)
            {
                threadGroupNm = grp.getName ();
            }
        }
        else if ((showThread & type) != 0)
        {
            threadNm = Thread.currentThread ().getName ();
        }

        // Empty names count as absent, so the result never has a leading or trailing dot.
        if (threadGroupNm != null)
        {
            if (threadGroupNm.equals (""))
            {
                threadGroupNm = null;
            }
        }
        if (threadNm != null)
        {
            if (threadNm.equals (""))
            {
                threadNm = null;
            }
        }

        // The result is unbracketed. Group "main" with thread "worker-1" gives "main.worker-1".
        if ((threadGroupNm != null) && (threadNm != null))
        {
            return threadGroupNm+"."+threadNm;
        }
        else if (threadGroupNm != null)
        {
            return threadGroupNm;
        }
        else if (threadNm != null)
        {
            return threadNm;
        }

        return null;
    }

    /**
     * Get the proxy thread/group context string for the given log type.
     * The display of the group and/or thread for a given log depends on
     * the log types being used and on configuration parameters in the
     * instances of {@link #showThreadGroup} and {@link #showThread}.
     *
     * @param grp name of the thread group being logged.
     * @param thr name of the thread being logged.
     * @param type the message type for the log.  Multiple type bits are
     * allowed, allowing the same string to be sent to several different log
     * files.  One bit should typically be on in type corresponding to the
     * primary log file for the message.
     *
     * @return string representing the thread group and thread, or null if
     * neither is to be displayed.
     */
    private String getProxyContext (String grp, String thr, byte type)
    {
        // Each mask filters its own name independently, so with several type bits both names can
        // appear.
        if ((type & showThreadGroup) == 0)
        {
            grp = null;
        }
        if ((type & showThread) == 0)
        {
            thr = null;
        }

        // Null inputs are left out, but empty strings are kept: group "" with thread "t" gives
        // "[.t]".
        if ((thr != null) && (grp != null))
        {
            return "["+grp+"."+thr+"]";
        }
        else if (grp != null)
        {
            return "["+grp+"]";
        }
        else if (thr != null)
        {
            return "["+thr+"]";
        }

        return null;
    }
}
