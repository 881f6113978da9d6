package com.dormelio.util;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A map of application properties that keeps track of which keys have not yet been read.
 * </p>
 */
@Singleton
public class ApplicationProperties
{
	/**
	 * Command line argument that indicates that no dialog boxes should be displayed. Currently, this is only for use
	 * with license dialogs.
	 */
	public static final String NO_LICENSE_DIALOG_ARG = "noLicenseDialog";

	private static final long serialVersionUID = 1946118760144489520L;
	private Map<String, List<String>> properties = new HashMap<String, List<String>>();
	private HashSet<String> unreadKeys = new HashSet<String>();

	/**
	 * Store values in the application properties for future read, replacing any values already stored for the key.
	 * The key is marked as unread.
	 * 
	 * @param key
	 *            - The key for which to store the value.
	 * @param values
	 *            - The new values.
	 */
	public void put(String key, List<String> values)
	{
		// Putting a key again marks it unread again, even if it was read before.
		unreadKeys.add(key);
		properties.put(key, values);
	}

	/**
	 * Gets the values associated with an application property.
	 * 
	 * @param key
	 *            the property key
	 * @return the buffered values for the property
	 */
	public List<String> get(String key)
	{
		// Any call counts as a read, even when the key is absent.
		unreadKeys.remove(key);
		return properties.get(key);
	}

	/**
	 * Determine whether any values have been stored for a given key.
	 * 
	 * @param key
	 *            the property key to search for
	 * @return true if any values have been stored for the key
	 */
	public boolean containsKey(String key)
	{
		// A presence check counts as a read, so a key tested here no longer appears in
		// getUnreadKeys(), whether or not it was present.
		unreadKeys.remove(key);
		return properties.containsKey(key);
	}

	/**
	 * Get the set of keys that have been stored, omitting keys for which values have been requested with get() or
	 * containsKey().
	 * 
	 * @return the set of keys that have been stored and not yet fetched.
	 */
	public Set<String> getUnreadKeys()
	{
		// This returns the live set, not a copy: later reads shrink it, and changes made by the
		// caller alter the tracking.
		return unreadKeys;
	}

	/**
	 * Add another string to values for a specified key. The assumption here is that the key's values have already been
	 * added to the properties table.
	 * 
	 * @param key
	 *            - The key to which this value should be added.
	 * @param value
	 *            - The new value.
	 */
	public void addValue(String key, String value)
	{
		// The key must already have been put with a mutable list; an absent key gives a
		// NullPointerException. Adding a value does not mark the key unread.
		properties.get(key).add(value);
	}
}
