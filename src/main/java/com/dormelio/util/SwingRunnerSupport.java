package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * This class provides getInstance() support for SwingRunner impls as well
 * as thin-bindings static wrappers for each of the SwingRunner interface
 * methods, which function by simply delegating to the SwingRunner that was
 * supplied by the factory.
 * 
 * @see #getInstance
 * @see SwingRunner
 */
public abstract class SwingRunnerSupport {
    /**
     * The single instance of the Swing implementation in use internally.
     */
    private static volatile SwingRunner instance = null;

    /**
     * The name of the Swing impl class to use by default.
     */
    private static final String SWING_IMPL = "com.dormelio.gui.SwingRunnerExecute";

    /**
     * Returns the currently active SwingRunner implementation. The first call to
     * this method locates a SwingRunner impl class by name and instantiates it
     * for return to the caller. If said class cannot be located or
     * instantiated, then the fall back is a DefaultImpl.
     * 
     * @return the active SwingRunner implementation
     */
    public static SwingRunner getInstance() {
        // Double-checked locking: after the first call the unlocked read is enough, and volatile
        // makes a fully built runner visible to other threads. The lock on SwingRunner.class is
        // shared with forceStart and setInstance.
        if (instance == null) {
            synchronized (SwingRunner.class) {
                if (instance == null) {
                    // No thread group is passed here; forceStart is the way to choose one for the
                    // fallback.
                    instance = factory(null);
                }
            }
        }

        return instance;
    }

    /**
     * Forces the creation of a new SwingRunner implementation and setting of that
     * implementation on the current SwingRunnerSupport.
     * 
     * @param grp
     *            the ThreadGroup for a fall back DefaultImpl's worker thread
     * 
     * @see #getInstance
     */
    public static void forceStart(ThreadGroup grp) {
        synchronized (SwingRunner.class) {
            // Replaces the current instance whether or not one exists.
            instance = factory(grp);
        }
    }

    /**
     * Schedules the Runnable for execution on the Swing AWT dispatch thread. This
     * call is asynchronous, so the method returns immediately. It is up to the
     * Runnable to synchronize any shared data structures using whatever internal
     * mechanisms are at it's disposal.
     * 
     * @param r
     *            the Runnable to be dispatched.
     */
    public static void invokeLater(Runnable r) {
        getInstance().invokeLater(r);
    }

    /**
     * Same as invokeLater(), except that this method waits for the scheduled
     * Runnable to be executed.
     * 
     * @param r
     *            the Runnable to run
     * @throws InterruptedException
     */
    public static void invokeAndWait(Runnable r) throws InterruptedException {
        getInstance().invokeAndWait(r);
    }

    /**
     * Run the Runnable immediately if we are already running on the Swing AWT
     * dispatch thread. Otherwise, schedule it for execution on Swing AWT dispatch
     * thread. If the method is called from non-Swing AWT dispatch thread, this
     * method returns immediately. It is up to the Runnable to synchronize any
     * shared data structures using whatever internal mechanisms are at it's
     * disposal.
     * 
     * @param r
     *            the Runnable to be dispatched.
     */
    public static void invokeOnEventThread(Runnable r) {
        getInstance().invokeOnEventThread(r);
    }

    /**
     * Sets the active SwingRunner implementation directly, bypassing the
     * factory.
     * 
     * @param impl
     *            the active SwingRunner implementation
     */
    static void setInstance(SwingRunner impl) {
        synchronized (SwingRunner.class) {
            // The factory is bypassed, so no fallback applies to impl.
            instance = impl;
        }
    }

    /**
     * Instantiates the Swing impl class by name, falling back to a DefaultImpl
     * if that fails.
     * 
     * @param grp
     *            the ThreadGroup for a fall back DefaultImpl's worker thread
     * @return the new SwingRunner implementation
     */
    private static SwingRunner factory(ThreadGroup grp) {
        // Any failure is swallowed and leads to DefaultImpl, whether the class is missing, of the
        // wrong type, or fails in its constructor.
        SwingRunner result = null;
        try {
            Class cls = Class.forName(SWING_IMPL);
            SwingRunner impl = (SwingRunner) cls.newInstance();
            if (impl != null) {
                result = impl;
            }
        } catch (Throwable ignored) {
        }
        if (result == null) {
            result = new DefaultImpl(grp);
        }
        return result;
    }

    /**
     * This default implementation works by queuing runnables in a worker thread,
     * and processing the queue. Exceptions thrown by each runnable are trapped and
     * logged.
     */
    public static class DefaultImpl implements SwingRunner {

        /**
         * Constructor that defaults to the calling thread's ThreadGroup
         */
        public DefaultImpl() {
            // The public constructor uses the caller's thread group for the worker.
            this(Thread.currentThread().getThreadGroup());
        }

        /**
         * Constructor that accepts a specific parent ThreadGroup
         * 
         * @param grp
         *            the ThreadGroup for the worker thread
         */
        private DefaultImpl(ThreadGroup grp) {
            // Each DefaultImpl creates its own worker.
            thread = new SerializerThread("SwingRunner EDT Simulant", grp);
        }

        /** The thread that peforms serialized operations */
        private final SerializerThread thread;

        /**
         * Always returns false to indicate <i>this </i> thread is not the AWT
         * dispatch thread.
         * 
         * @return always false
         */
        public boolean isEventDispatchThread() {
            // Returns false even when called on the worker thread; invokeOnEventThread uses
            // isProcessingThread instead.
            return false;
        }

        /**
         * Schedules the Runnable for execution later on the default worker thread.
         * 
         * @param r
         *            the Runnable to be dispatched.
         */
        public void invokeLater(Runnable r) {
            thread.invokeLater(new SwingWrapper(r));
        }

        /**
         * Same as invokeLater(), except that this method will wait for the
         * individual Runnable task to be executed. Tasks are always executed in
         * queued order, so previously queued tasks will also have run. Any
         * failure is logged rather than thrown.
         * 
         * @param r
         *            the Runnable to be dispatched.
         */
        public void invokeAndWait(Runnable r) throws InterruptedException {
            try {
                // Any failure from waiting is logged, not thrown, and when it wraps a cause the
                // cause is what gets logged.
                thread.invokeAndWait(new SwingWrapper(r));
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    LogSupport.exception(this, "invokeAndWait", cause, false, "Processing: "
                            + r);
                } else {
                    LogSupport.exception(this, "invokeAndWait", t, false, "Processing: "
                            + r);
                }
            }
        }

        /**
         * Executes the Runnable in whatever thread is calling this method if this
         * thread is currently in the act of performing serialized work. Otherwise,
         * defer execution using invokeLater(Runnable).
         * 
         * @param r
         *            the Runnable to be dispatched.
         */
        public void invokeOnEventThread(Runnable r) {
            Runnable wrapper = new SwingWrapper(r);

            // A task posted from a running task on the worker runs at once, inline, instead of
            // after everything already queued.
            if (thread.isProcessingThread()) {
                wrapper.run();
            } else {
                thread.invokeLater(wrapper);
            }
        }
    }

    /**
     * This internal class wraps the runnable to log, time, and most importantly,
     * trap any and all exceptions.
     */
    private static class SwingWrapper implements Runnable {

        /**
         * Wrapped runnable obj
         */
        private final Runnable r;

        /**
         * Time stamp for debug output
         */
        private final long timestamp;

        /**
         * Constructor creates wrapper
         * 
         * @param r
         *            wrapped runnable
         */
        public SwingWrapper(Runnable r) {
            // Rejecting null here makes the failure show at the caller rather than later on the
            // worker.
            if (r == null) {
                throw new NullPointerException();
            }

            this.r = r;
            // Queue time, so toString shows how long the task has waited or run.
            timestamp = System.currentTimeMillis();

            if (UtilDebug.SWING_INVOKE.show()) {
                LogSupport.message(this, "<init>", "Queuing: " + this);
            }
        }

        /**
         * Executes previously wrapped runnable
         */
        public void run() {
            // Every Throwable is caught so a failing task cannot propagate out of the worker. The
            // failure is logged against the wrapped runnable.
            try {
                if (UtilDebug.SWING_INVOKE.show()) {
                    LogSupport.message(this, "run", "Starting: " + this);
                }

                r.run();
            } catch (Throwable t) {
                LogSupport.exception(r, "run", t, true);
            } finally {
                if (UtilDebug.SWING_INVOKE.show()) {
                    LogSupport.message(this, "run", "Finished: " + this);
                }
            }
        }

        /**
         * Provide debug info about the queued object.
         * 
         * @return the toString()
         */
        @Override
        public String toString() {
            // r is identified by class and identity hash, not by its own toString.
            return "age=" + (System.currentTimeMillis() - timestamp) + " "
                    + r.getClass().getName() + "@" + System.identityHashCode(r);
        }
    }
}
