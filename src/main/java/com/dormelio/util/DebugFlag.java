package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Represents a boolean flag that enables or disables debug output
 * conditionally. This class maintains a registry of the active debug flags
 * in the system.
 * </p>
 * 
 */
public final class DebugFlag
{
	/**
	 * Property name reported to listeners when a flag's state changes.
	 */
	public static final String SHOW_PROPERTY = "debugEnabled";

	/**
	 * Get or create a 'named' DebugFlag. This method should be used in class
	 * 'initializers', like this:
	 * 
	 * <pre>
	 * DebugFlag MY_FLAG = DebugFlag.get(this.getClass().getName() + &quot;.MY_FLAG&quot;);
	 * </pre>
	 * 
	 * The flag is initially enabled if the system property
	 * "com.dormelio.debugFlag." + name is set to true.
	 * 
	 * @param name
	 *            The name of the flag.
	 * @return The flag; may be manipulated directly.
	 */
	public static DebugFlag get(String name)
	{
		return get(name, false);
	}

	/**
	 * Provide a means whereby a program may specifiy a property change listener
	 * for watching enable/disable changes on a DebugFlag. Once all instances of
	 * this flag are no longer in use PropertyChangeListener instances created
	 * through this method should be removed with
	 * {@link #removePropertyChangeListener(java.beans.PropertyChangeListener)}.
	 * 
	 * @param name
	 *            - The name of the debug flag in question.
	 * @param lst
	 *            - The event listener.
	 * @return The flag; may be manipulated directly.
	 * 
	 * @see #get(String)
	 * @see #removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public static DebugFlag get(String name, PropertyChangeListener lst)
	{
		return get(name, false, lst);
	}

	/**
	 * Get or create a DebugFlag with a given initial state.
	 * 
	 * @param name
	 *            - The name of the flag. The name should be unique to
	 *            prevent collisions.
	 * @param initState
	 *            - The initial state.
	 * @return The flag.
	 */
	private static DebugFlag get(String name, boolean initState)
	{
		return get(name, initState, null);
	}

	/**
	 * @param name
	 *            - The name of the flag. The name should be unique to
	 *            prevent collisions.
	 * @param initState
	 *            - The initial state.
	 * @param lst
	 *            - Any listeners to fire on change in flag state.
	 * @return the debug flag for a name
	 */
	private static DebugFlag get(String name, boolean initState,
			PropertyChangeListener lst)
	{
		DebugFlag flag = null;

		synchronized (flags)
		{
			if (flags.containsKey(name))
			{
				flag = flags.get(name);
			}
			else
			{
				// Boolean.getBoolean is true only when the system property equals "true", ignoring
				// case; an unset property or any other value leaves the flag off.
				boolean override = Boolean.getBoolean(
					"com.dormelio.debugFlag." + name);

				flag = new DebugFlag(name);
				// A new flag starts disabled, so setEnabled runs only when the flag should come up
				// on. The caller's listener is not added yet, so only the log records this initial
				// change.
				if (initState || override != flag.isEnabled())
				{
					flag.setEnabled(initState || override);
				}
				flags.put(name, flag);
			}
		}

		// The listener is added to the shared flag whether the flag was just created or already
		// registered.
		if (lst != null)
		{
			flag.addPropertyChangeListener(lst);
		}

		if (initState)
		{
			LogSupport.message(DebugFlag.class, "get", "Flag '" + name +
				"' is initialized to " + initState + "\n" + Debug.getStackTrace(new Exception()));
		}

		return flag;
	}

	/**
	 * Generate a comma-separated list of the current flags. Each flag name is
	 * appended with a '+' or '-' flag. Thus, the user can identify the state of
	 * the flag and copy/paste the name directly into a command line
	 * specification. For Example: "GUI+,DirYML+,foo-"
	 * 
	 * @param all
	 *            - Include all debug flags, not just those that are set on.
	 * @return A 'list' of flags, or an empty string.
	 */
	public static String getList(boolean all)
	{
		String key;
		StringBuilder flagInfo = new StringBuilder();
		DebugFlag flag;

		synchronized (flags)
		{
			// HashMap iteration order, so the order of names in the list is unspecified and can
			// change as flags are added.
			for (Iterator i = flags.keySet().iterator(); i.hasNext();)
			{
				key = (String) i.next();
				flag = flags.get(key);
				if (all || flag.show())
				{
					if (flagInfo.length() > 0)
					{
						flagInfo.append(",");
					}
					flagInfo.append(key);
					flagInfo.append(flag.show() ? '+' : '-');
				}
			}
		}

		return flagInfo.toString();
	}

	/**
	 * Test to determine if a 'named' debug flag exsists.
	 * 
	 * @param name
	 *            The name of the flag to see if it exists.
	 * @return 'true' if a a flag with this name exists.
	 */
	public static boolean exists(String name)
	{
		boolean exists = false;

		synchronized (flags)
		{
			exists = flags.containsKey(name);
		}

		return exists;
	}

	/**
	 * Clears all the flags, setting each registered flag to disabled.
	 */
	public static void clearAll()
	{
		synchronized (flags)
		{
			for (Iterator i = flags.values().iterator(); i.hasNext();)
			{
				DebugFlag flag = ((DebugFlag) i.next());
				// Listeners of each flag that changes run while the registry lock is held.
				flag.setEnabled(false);
			}
		}
	}

	/**
	 * Get an iterator for all known debug flags, so that programs may manipulate them if needed.
	 * 
	 * @return the iterator
	 */
	public static Iterator<DebugFlag> iterator()
	{
		synchronized (flags)
		{
			// Returns a snapshot, so the caller can iterate outside the lock, and flags added
			// later are not seen.
			return new ArrayList<DebugFlag>(flags.values()).iterator();
		}
	}

	/**
	 * Registry holding one instance per name; every access to the map in this class holds its
	 * monitor.
	 */
	private static final HashMap<String, DebugFlag> flags = new HashMap<String, DebugFlag>();

	private boolean enabled = false;
	private String name = null;
	private CPropertyChangeSupport pcs = null;

	/**
	 * Creates the flag. Flags are only created through the registry.
	 * 
	 * @param nm
	 *            - The name of the flag.
	 */
	private DebugFlag(String nm)
	{
		super();
		name = nm;
		pcs = new CPropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener lst)
	{
		pcs.addPropertyChangeListener(lst);
	}

	public void addPropertyChangeListener(String prop,
			PropertyChangeListener lst)
	{
		pcs.addPropertyChangeListener(prop, lst);
	}

	/**
	 * @see com.dormelio.util.CPropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener lst)
	{
		pcs.removePropertyChangeListener(lst);
	}

	/**
	 * @see com.dormelio.util.CPropertyChangeSupport#removePropertyChangeListener(java.lang.String,
	 *      java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(String prop,
			PropertyChangeListener lst)
	{
		pcs.removePropertyChangeListener(prop, lst);
	}

	/**
	 * Gets the fully specified name of the flag.
	 * 
	 * @return The name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Test the state of the flag; equivalent to {@link #isEnabled()}.
	 * 
	 * @return 'true' if the flag is 'on'.
	 */
	public boolean show()
	{
		return enabled;
	}

	/**
	 * Get the enabled state of this flag.
	 * 
	 * @return True if the flag is set on.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets the enabled state of this flag. If the state changes, listeners
	 * are notified and the change is logged.
	 * 
	 * @param state
	 *            The flag state.
	 */
	public void setEnabled(boolean state)
	{
		// Not synchronized. Listeners and the log are notified only on a real change, so setting
		// the current state again does nothing visible.
		boolean prev = enabled;
		enabled = state;
		if (prev != enabled)
		{
			pcs.firePropertyChange(SHOW_PROPERTY, prev, enabled);
			LogSupport.message(this, "setEnabled", this.toString());
		}
	}

	/**
	 * Identity is the name alone, matching the registry's rule of one flag per name.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof DebugFlag)
		{
			return name.equals(((DebugFlag) o).getName());
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name + "=" + (enabled ? "ON" : "OFF");
	}
}
