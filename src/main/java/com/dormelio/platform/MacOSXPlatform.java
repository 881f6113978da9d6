package com.dormelio.platform;

/**
 * Implementation of the Platform interface for Mac OS X.
 */
class MacOSXPlatform extends GenericPlatform
{
	/**
	 * Construct a Mac OS X platform; the version comes from the os.version property.
	 */
	public MacOSXPlatform()
	{
		super();
		platform = Platform.PLATFORM_MACINTOSH;
		opSystem = Platform.OS_MAC_OS_X;
	}
}
