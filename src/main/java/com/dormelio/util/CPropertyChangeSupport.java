package com.dormelio.util;

import java.beans.PropertyChangeSupport;

/**
 * Property change support for the library's beans.
 */
public class CPropertyChangeSupport extends PropertyChangeSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the support for a source bean.
	 * 
	 * @param source the bean that fires the events
	 */
	public CPropertyChangeSupport(Object source)
	{
		super(source);
	}
}
