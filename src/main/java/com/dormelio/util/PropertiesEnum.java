package com.dormelio.util;

/**
 * Implemented by the enums that name the keys of a package's Strings resources.
 */
public interface PropertiesEnum
{
	/**
	 * Returns the name of the property associated with this enum.
	 * 
	 * @return property name to use for this property
	 */
	String propName();
}
