package com.dormelio.util.log;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helper for reporting exceptions to ExTRA, if it is present.
 * 
 * @see "ExTRA"
 */
public abstract class ExTRASupport {
	/**
	 * Enabling the debug flag with this name makes the static initializer's listener post a
	 * numbered test exception.
	 */
	public static final String DEBUG_EXTRA = "ExTRA.test";

	/** Reference to ExTRA class; discovered via reflection */
	private static Class<?> extraCls = null; // ExTRA
	/** Reference to postException method; discovered via reflection */
	private static Method extraPost = null; // ExTRA.postException(...)
	/** Reference to isInitialized method; discovered by reflection */
	private static Method extraInit = null; // ExTRA.isInitialized()

	/** Listeners for filtering uncaught exceptions. */
	private static ListenerRegistry<ExceptionFilter> filterList = new ListenerRegistry<ExceptionFilter>(new FiringThrowableHandler(
		"applyFilters"));
	/**
	 * A list of registered exception listeners.
	 * 
	 * @see #addExceptionListener(ExceptionListener)
	 * @see #removeExceptionListener(ExceptionListener)
	 */
	private static final ListenerRegistry<ExceptionListener> exceptionListenerList = new ListenerRegistry<ExceptionListener>(
		new FiringThrowableHandler("fireExceptionListeners"));
	
	/*
	 * Static initializer; sets up references needed to invoke ExTRA, if present.
	 */
	static {
		// Runs once, on first use of this class; LogSupport.initialize() calls isExtraConfigured()
		// to get here early.
		initialize();
	}

	/**
	 * ExTRA is optional. If the class or either required method is missing, extraPost and
	 * extraInit end up null and reporting to ExTRA is skipped. The test-flag listener is
	 * registered in every case.
	 */
	private static void initialize() {
		// Set up ExTRA via reflection
		try {
			// ExTRA.postException(String,Throwable,String,Map)
			extraCls = Class.forName("com.dormelio.extra.ExTRA"); // $NON-NLS-1$
			extraPost = extraCls.getMethod("postException",//$NON-NLS-1$
				new Class[] {
					String.class,
					Throwable.class,
					String.class,
					Map.class });

			extraInit = extraCls.getMethod("isInitialized"); //$NON-NLS-1$

			// Each handler hook has its own try block, so an ExTRA that lacks one hook can still
			// take the other. A failure here never disables posting.
			try {
				Method reg = extraCls.getMethod("setMessageHandler", //$NON-NLS-1$
					new Class[] {
						Method.class });
				Method m = LogSupport.class.getMethod("message", //$NON-NLS-1$
					new Class[] {
							Object.class,
							String.class,
							String.class });
				// The target is null because setMessageHandler is static. The Method passed in is
				// LogSupport.message(Object, String, String).
				reg.invoke(null, new Object[] { m });
			} catch (Throwable ex) {
				// ExTRA without the message handler hook
			}
			try
			{
				Method reg = extraCls.getMethod( "setErrorHandler", //$NON-NLS-1$
					new Class[] { Method.class } );
				Method m = LogSupport.class.getMethod( "error", //$NON-NLS-1$
					new Class[] { Object.class, String.class, String.class } );
				reg.invoke( null, new Object[] { m } );
			} catch (Throwable ex)
			{
				// ExTRA without the error handler hook
			}
		} catch (Throwable t) {
			// Both are cleared together. A partial lookup, such as postException found but
			// isInitialized missing, must not leave the class half enabled. extraCls may stay set.
			extraPost = null;
			extraInit = null;
		}

		// Add a listener to allow the 'ExTRA.test' debug flag to generate a test exception
		DebugFlag testExTRA = DebugFlag.get(DEBUG_EXTRA);
		PropertyChangeListener pclExTRA = new PropertyChangeListener() {
			private int counter = 0;

			public void propertyChange(PropertyChangeEvent e) {
				DebugFlag flag = (DebugFlag) e.getSource();
				// Only a change that leaves the flag enabled produces a report. Turning the flag
				// off is ignored here.
				if(!flag.isEnabled()) {
					return;
				}
				
				// The counter is never reset, so test exceptions are numbered #1, #2 and so on for
				// the life of the process.
				final Throwable t = new RuntimeException("Test Exception #" + ++counter); //$NON-NLS-1$

				/* Report the test exception from a separate thread. */
				Thread reporter = new Thread("ExTRA Test Thread") {
					@Override
					public void run() {
						LogSupport.exception(this, "propertyChange", t, false); //$NON-NLS-1$
						// The flag is reset after the report, so each time it is enabled again
						// exactly one more test exception is posted.
						testExTRA.setEnabled(false);
					}
				};
				reporter.start();
			}
		};
		testExTRA.addPropertyChangeListener(DebugFlag.SHOW_PROPERTY, pclExTRA);
	}
	
	/**
	 * Checks to see if ExTRA usage has been configured. This is determined by invoking
	 * {@code ExTRA.isInitialized()}; any throwable result indicates that ExTRA has not been configured.
	 * 
	 * @return TRUE if ExTRA has been configured, FALSE otherwise.
	 */
	public static boolean isExtraConfigured() {
		if (extraInit == null) {
			return false;
		}
		try {
			// Any failure, including a null result from the reflective call, counts as not
			// configured.
			return ((Boolean) extraInit.invoke(null)).booleanValue();
		} catch (Throwable t) {
			return false;
		}
	}

	/*-------------------------------------------------------------------------------------------*/
	/*------------------------------------- Processing Handlers ---------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	/**
	 * Registers an exception pre-filter.
	 * 
	 * @param f The filter to add.
	 * 
	 * @see #removeExceptionFilter(ExceptionFilter)
	 */
	public static void addExceptionFilter(ExceptionFilter f) {
		filterList.add(f);
	}

	/**
	 * Unregisters an exception pre-filter.
	 * 
	 * @param f The filter to remove.
	 * 
	 * @see #addExceptionFilter(ExceptionFilter)
	 */
	public static void removeExceptionFilter(ExceptionFilter f) {
		filterList.remove(f);
	}

	/**
	 * Main API; passes an exception to the registered filters and, if none of them handles it, to ExTRA.
	 * <p>
	 * Exceptions are only posted to ExTRA if {@link #isExtraConfigured()} returns TRUE.
	 * </p>
	 * 
	 * @param where The context in which the exception occurred.
	 * @param ex The exception to report.
	 * @param msg A message to pass along with the exception.
	 */
	public static void reportException(String where, Throwable ex, String msg) {
		// A filter that claims the exception stops it from reaching ExTRA and the exception
		// listeners.
		if (applyFilters(where, ex, msg)) {
			return;
		}
		postExTRA(where, ex, msg);
	}

	/**
	 * Invokes the registered filters to process the exception if one has been registered.
	 * 
	 * @param where The context in which the exception occurred.
	 * @param ex The exception to report.
	 * @param msg A message to pass along with the exception.
	 * 
	 * @return TRUE if the exception was handled, or FALSE if the exception was not handled.
	 */
	private static boolean applyFilters(final String where, final Throwable ex, final String msg) {
		FiringFunctor<ExceptionFilter> ff = new FiringFunctor<ExceptionFilter>() {

			public void fire(ExceptionFilter f) {
				// Walks the reported exception and then each cause in turn. The first throwable
				// the filter accepts ends the walk.
				for(Throwable chkEx = ex; chkEx != null; chkEx = chkEx.getCause()) {
					try {
						if(f.checkException(chkEx)) {
							// The filter always receives the original reported exception, not the
							// cause that matched.
							f.processException(where, ex, msg);
							// This marker unwinds out of the registry's firing loop, which skips
							// the remaining filters. The return value of applyFilters depends on
							// it.
							throw new FilterHandledError();
						}
					}
					catch(Throwable t) {
						// Any other failure in checkException or processException is logged, and
						// the walk moves on to the next cause.
						if(t instanceof FilterHandledError) {
							throw (FilterHandledError) t;
						}
						LogSupport.message(ExTRASupport.class, "applyFilters", //$NON-NLS-1$
							Debug.getStackTrace(t));
						LogSupport.message(ExTRASupport.class, "applyFilters", //$NON-NLS-1$
							"While processing: " + Debug.getStackTrace(ex)); //$NON-NLS-1$
					}
				}
			}
		};

		try {
			// With no filters registered, or none that match, this completes normally and the
			// exception is not handled.
			filterList.fire(ff);
			return false;
		} catch (FilterHandledError fhe) {
			return true;
		}
	}

	/**
	 * Post the exception to ExTRA if possible.
	 * 
	 * @param where The context in which the exception occurred.
	 * @param ex The exception to report.
	 * @param msg A message to pass along with the exception.
	 */
	private static void postExTRA(String where, Throwable ex, String msg) {
		if (!isExtraConfigured()) {
			return;
		}

		// Generate some additional useful information
		String history = LogSupport.getHistory();
		// Listener entries go in first, so the fixed keys below ("console", "details", "memory",
		// "flags") overwrite any listener value with the same name.
		Map<String, Object> extraFlds = fireExceptionListeners(where, ex);
		if (extraFlds == null) {
			extraFlds = new TreeMap<String, Object>();
		}
		// getHistory() returns "" for an empty history, so "console" is left out rather than sent
		// empty.
		if (history.length() > 0) {
			extraFlds.put("console", history); //$NON-NLS-1$
		}
		extraFlds.put("details", Platform.getDetailedInfo()); //$NON-NLS-1$
		extraFlds.put("memory", Platform.getExtendedMemoryStatus()); //$NON-NLS-1$
		String flagInfo = DebugFlag.getList(false);
		if (flagInfo != null && flagInfo.length() > 0) {
			extraFlds.put("flags", flagInfo); //$NON-NLS-1$
		}

		// Invoke the ExTRA reporting method
		if (extraPost != null) {
			try {
				// The target is null because postException is static. The argument order must
				// match the signature looked up in initialize().
				extraPost.invoke(null, where, ex, msg, extraFlds);
			} catch (Throwable t) {
				// Probably an exception during ExTRA processing! Not much we can do here except whine...
				LogSupport.message(ExTRASupport.class, "postExTRA", t.toString()); //$NON-NLS-1$
			}
		}
	}

	/*-------------------------------------------------------------------------------------------*/
	/*-------------------------------------- Listener Support -----------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	/**
	 * Registers a listener for uncaught exceptions.
	 * 
	 * @param aListener The listener to register.
	 * 
	 * @see #removeExceptionListener(ExceptionListener)
	 */
	public static void addExceptionListener(ExceptionListener aListener) {
		exceptionListenerList.add(aListener);
	}

	/**
	 * Removes a registered exception listener.
	 * 
	 * @param aListener The listener to remove.
	 * 
	 * @see #addExceptionListener(ExceptionListener)
	 */
	public static void removeExceptionListener(ExceptionListener aListener) {
		exceptionListenerList.remove(aListener);
	}

	/**
	 * Fires the exception event to all registered listeners, if there are any.
	 * 
	 * @param where The place where the exception was caught.
	 * @param t The applicable throwable.
	 * 
	 * @return A map of property names to values, or NULL if no properties were provided by the listeners.
	 */
	private static Map<String, Object> fireExceptionListeners(final String where, final Throwable t) {
		// One map is shared by every listener, so each one sees the entries added before it.
		final TreeMap<String, Object> props = new TreeMap<String, Object>();

		FiringFunctor<ExceptionListener> ff = new FiringFunctor<ExceptionListener>() {
			ExceptionEvent ev = null;

			public void fire(ExceptionListener l) {
				// The event is created on the first listener call and reused for the rest. With no
				// listeners, no event is created.
				if (ev == null) {
					ev = new ExceptionEvent(where, t, props);
				}
				l.exceptionReported(ev);
			}
		};
		exceptionListenerList.fire(ff);

		// An empty map becomes null, and postExTRA then creates its own map.
		if (props.isEmpty()) {
			return null;
		} else {
			return props;
		}
	}

	/*-------------------------------------------------------------------------------------------*/
	/*-------------------------------------- Private Classes ------------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	/**
	 * Simple class that indicates that a filter was successfully processed. This is implemented as an {@link Error} to
	 * ensure that it is not gobbled up by any listener processing.
	 */
	private static class FilterHandledError extends Error {
		private static final long serialVersionUID = 1L;

		private FilterHandledError() {
			super("Exception handled by filter"); //$NON-NLS-1$
		}
	}

	private static class FiringThrowableHandler implements ThrowableListener {
		private String firingMethod;

		private FiringThrowableHandler(String method) {
			this.firingMethod = method;
		}

		public void exceptionThrown(Exception ex) {
			report(ex);
		}

		public void errorThrown(Error err) {
			// The filter marker must not be swallowed here. Rethrowing it is what carries it from
			// the firing loop back to applyFilters.
			if(err instanceof FilterHandledError) {
				throw err;
			}
			else {
				report(err);
			}
		}

		private void report(Throwable t) {
			LogSupport.error(ExTRASupport.class, firingMethod,
				"Exception while processing listener: " + Debug.getStackTrace(t)); //$NON-NLS-1$
		}
	}

	/*-------------------------------------------------------------------------------------------*/
	/*-------------------------------------- Public Classes -------------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	/**
	 * Exception pre-filters are registered using {@link ExTRASupport#addExceptionFilter(ExceptionFilter)}. Each
	 * filter is passed reported exceptions before ExTRA is notified.
	 */
	public static abstract class ExceptionFilter {
		/**
		 * Checks an exception before {@link #processException(String, Throwable, String)} is called. It is called for
		 * the reported exception and for each exception in its chain of causes.
		 * <p>
		 * If the filter wishes to handle the exception and avoid conventional processing, then this method should
		 * return TRUE; the processing for that case will be passed to
		 * {@link #processException(String, Throwable, String)}.
		 * </p>
		 * 
		 * @param t The instance to check.
		 * 
		 * @return TRUE if the exception should be passed to {@code processException}, or FALSE if not.
		 */
		public abstract boolean checkException(Throwable t);

		/**
		 * Passes a qualified exception instance to the filter for specialized processing.
		 * 
		 * @param where The context in which the exception occurred.
		 * @param t The exception being reported.
		 * @param msg The associated user-readable message (if any).
		 * 
		 * @see ExTRASupport#reportException(String, Throwable, String)
		 */
		public abstract void processException(String where, Throwable t, String msg);

		/**
		 * Posts the exception to ExTRA as normal, without applying the filters.
		 * 
		 * @param where The context in which the exception occurred.
		 * @param t The exception being reported.
		 * @param msg The associated user-readable message (if any).
		 * 
		 * @see ExTRASupport#reportException(String, Throwable, String)
		 */
		protected void reportException(String where, Throwable t, String msg) {
			// Skips the filters, so a filter can post from processException without calling itself
			// again. The isExtraConfigured() check still applies.
			postExTRA(where, t, msg);
		}
	}

	/**
	 * Implementations of this interface hook into the exception processing cycle in {@link ExTRASupport}. Listeners
	 * are notified just before an exception is sent to ExTRA, if the exception is not filtered.
	 * <p>
	 * Listeners are registered and fired by {@link ExTRASupport}.
	 * </p>
	 */
	public static interface ExceptionListener extends EventListener {
		/**
		 * Callback from {@link ExTRASupport} when an exception has been reported by application code. Listeners may add
		 * entries to the event's {@link ExceptionEvent#getExtraFields() extra fields}.
		 * <p>
		 * Any exception thrown by a listener is logged as an error.
		 * </p>
		 * 
		 * @param event The exception event.
		 */
		public void exceptionReported(ExceptionEvent event);
	}

	/**
	 * Simple {@link EventObject event object} for carrying the contextual information from an exception.
	 */
	public static class ExceptionEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		
		/** See {@link #getCatcher()}. */
		private String catcher;
		/** See {@link #getException()}. */
		private Throwable exception;
		/** See {@link #getExtraFields()}. */
		private Map<String, Object> extraFields;
		/** Cached stack trace. */
		private StackTraceElement[] stackTrace;

		/**
		 * Creates a new instance of this class.
		 * 
		 * @param where The usage context of the exception.
		 * @param exc The associated exception.
		 * @param flds The list of extra fields (map).
		 */
		public ExceptionEvent(String where, Throwable exc, Map<String, Object> flds) {
			// EventObject rejects a null source, so exc, and therefore exception, is never null in
			// an instance.
			super(exc);
			this.catcher = where;
			this.exception = exc;
			this.extraFields = flds;
			this.stackTrace = null;
		}
		
		/**
		 * Gets the context in which this exception was caught.
		 * 
		 * @return The catcher ID.
		 */
		public String getCatcher() {
			return catcher;
		}
		
		/**
		 * Gets the exception that was reported.
		 * 
		 * @return The exception.
		 */
		public Throwable getException() {
			return exception;
		}
		
		/**
		 * Tests to see if the thrown exception contains the given class in its
		 * stack trace, optionally requiring that the stack trace also contain
		 * the indicated method.
		 * 
		 * @param className
		 *            The class that must appear in the stack trace.
		 * @param methodName
		 *            The method in the class that must be found with the class.
		 *            If NULL, then the presence of the class is sufficient.
		 * 
		 * @return TRUE if the class (and method, if specified) are found in the
		 *         thrown exception's stack trace; FALSE if they are not.
		 */
		public boolean traceContains(String className, String methodName) {
			if (stackTrace == null) {
				// The trace is fetched once and cached for later calls on this event.
				stackTrace = exception.getStackTrace();
			}
			
			for (StackTraceElement sFrame : stackTrace) {
				// className must be non-null. A null methodName matches any method of that class.
				if(sFrame != null && className.equals(sFrame.getClassName()))
				{
					if(methodName == null)
					{
						return true;
					}
					else if(methodName.equals(sFrame.getMethodName()))
					{
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Gets the map of extra fields; listeners may add entries to it.
		 * 
		 * @return The field map of field name to object.
		 */
		public Map<String, Object> getExtraFields() {
			return extraFields;
		}
		
		@Override
		public String toString() {
			return catcher + " caught " + exception.getClass().getName()  //$NON-NLS-1$
				+ ": " + exception.getMessage(); //$NON-NLS-1$
		}
		
	}

}
