package com.dormelio.platform;

import java.io.File;

/**
 * Finds the application that the system associates with a file extension.
 */
public interface AppLookupAPI
{
	/**
	 * Finds the application for an extension.
	 *
	 * @param extension the file extension
	 * @return the application, or null if there is none
	 */
	File findAppByExtension(String extension);
}
