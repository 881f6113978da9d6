package com.dormelio.util;

import com.google.inject.Singleton;

/**
 * <p>
 * A common way to get an I18n instance.
 * </p>
 */
@Singleton
public class I18nProvider
{
	/**
	 * Construct a new I18n instance
	 * @param forObject the object or class for which resources are wanted.
	 * @return the I18n instance
	 */
	public I18n get(Object forObject)
	{
		// Each call builds a new instance. Only the resource lists are shared, through the
		// per-class cache in I18n.
		return I18n.create(forObject);
	}
	
	/**
	 * Construct a new I18n instance
	 * @param forObject the object or class for which resources are wanted.
	 * @param uiRequested true if a UI should be constructed if available.
	 * @return the I18n instance
	 */
	public I18n get(Object forObject, boolean uiRequested)
	{
		return I18n.create(forObject, uiRequested);
	}
}
