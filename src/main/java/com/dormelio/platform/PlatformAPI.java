package com.dormelio.platform;

import java.io.File;

/**
 * Operations that each platform implementation provides. Platform.getInstance() returns the
 * implementation, and the static methods of Platform forward to it.
 */
public interface PlatformAPI
{
	/**
	 * Returns the platform category.
	 */
	int getPlatform();

	/**
	 * returns the full platform name as a string.
	 */
	String getPlatformName();

	/**
	 * Returns a code identifying the device.
	 */
	String getDeviceCode();

	/**
	 * Returns the general operating system type.
	 */
	int getOS();

	/**
	 * Returns the full OS name as a string.
	 */
	String getOSName();

	/**
	 * Returns the architecture of the underlying hardware platform.
	 * This method returns a generic constant such as
	 * {@link Platform#ARCH_INTELx86} or {@link Platform#ARCH_POWERPC}.
	 */
	int getArch();

	/**
	 * Returns a string with additional arch info.
	 *
	 * @return String
	 */
	String getArchName();

	/**
	 * Returns the byte order of the underlying hardware platform.  Suitable
	 * for comparing to {@link Platform#LITTLE_ENDIAN} or {@link Platform#BIG_ENDIAN}.
	 *
	 * @see Platform#BIG_ENDIAN
	 * @see Platform#LITTLE_ENDIAN
	 */
	int getByteOrder();

	/**
	 * Return whether or not hardware is 64 bit addressable.
	 */
	boolean is64BitAddressable();

	/**
	 * Returns the current version of the OS.
	 *
	 * @return the version of the current OS as an integer
	 */
	int getVersion();

	/**
	 * Returns the current release of the OS.
	 *
	 * @return the release of the current OS as an integer
	 */
	int getRelease();

	/**
	 * Returns the current bugfix level of the OS.
	 *
	 * @return the bugfix of the current OS as an integer
	 */
	int getBugfix();

	/**
	 * Returns the patch level as a string.
	 *
	 * @return patch level
	 */
	String getPatch();

	/**
	 * Returns a full version string.
	 *
	 * @return version string
	 */
	String getVersionString();

	/**
	 * Return a string with information about the Platform.
	 *
	 * @return information string
	 */
	String getInfo();

	/**
	 * Return a string with detailed information about the Platform. On some
	 * platforms, this will be the same information as returned by getInfo.
	 *
	 * @return detailed info string
	 */
	String getDetailedInfo();

	/**
	 * Return a string with information about the Java environment on this
	 * Platform.
	 *
	 * @return info string
	 */
	String getJavaInfo();

	/**
	 * Returns the number of CPUs in the local system
	 */
	int getCPUCount();

	/**
	 * Returns the operating system-reported clock speed in Hz.
	 */
	long getCPUFrequency(int id);

	/**
	 * Registers the application object. Platform.setApplication forwards here.
	 */
	void setApplication(PlatformApp app);

	/**
	 * The time to perform application-level initialization.
	 */
	void applicationInit();

	/**
	 * Returns the MIME Type for the specified file, if known.
	 *
	 * @param file the file to check
	 *
	 * @return a MIME type for this file
	 */
	String getMimeType(File file);

	/**
	 * Returns the MIME Type for the file with the specified name, if known.
	 *
	 * @param name the name of the file to check
	 *
	 * @return a MIME type for this file
	 */
	String getMimeType(String name);

	/**
	 * Return a suffix string for files of the specified MIME type.
	 *
	 * @param mimeType the platform specific mime type
	 */
	String getSuffix(String mimeType);

	/**
	 * Returns the default directory. Platform.getDefaultDir forwards here.
	 */
	File getDefaultDir();

	/**
	 * Returns a File to a temp directory which can be used to store transient
	 * data.
	 *
	 * @return a File referring to a temporary directory
	 */
	File getTempDir();

	/**
	 * Returns the preferences directory. Platform.getPreferencesDir forwards here.
	 */
	File getPreferencesDir();

	/**
	 * Return the root directory that log file paths are relative to.
	 *
	 * @return The file path of this relativity
	 */
	File getLogRelPathRoot();

	/**
	 * Returns the path as a string in the form the underlying platform expects.
	 */
	String getNativePath(File path);

	/**
	 * Same as the File overload, but takes the path as a string.
	 */
	String getNativePath(String path);

	/**
	 * Return the string representation of a filename cleaned up to be
	 * compliant with this filesystem.
	 *
	 * @param filename The original filename
	 * @param visible  Whether the resulting file should be visible
	 *
	 * @return a cleaned filename based on the one originally given
	 */
	String cleanFilename(String filename, boolean visible);

	/**
	 * Returns the filename with characters that are illegal on this filesystem removed. The Unix
	 * implementation removes only '/'.
	 */
	String filterFilename(String filename);


	/**
	 * Return a string of the current virtual machine memory status.
	 */
	String getMemoryStatus();

	/**
	 * Return an enhanced string of the current memory status.
	 */
	String getExtendedMemoryStatus();

	/**
	 * Locate an application on the native platform capable of handling
	 * documents of the MIME type indicated by <code>mimeType</code>.
	 *
	 * @param mimeType MIME Type to use when searching for an application
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	File findAppByMIME(String mimeType);

	/**
	 * Locate an application on the native platform that handles files with
	 * suffix <code>extension</code>.
	 *
	 * @param extension File extension for application lookup
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	File findAppByExtension(String extension);

	/**
	 * Locate an application on the native platform in an implementation
	 * dependent manner.
	 *
	 * @param appRef Reference to an application using an implementation
	 *               dependent metaphor.
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	File findAppByReference(String appRef);

	/**
	 * Launch an application specified by a File representing the application.
	 *
	 * @param app File representing an application
	 *
	 * @return true if the application was launched without error
	 */
	boolean launchApp(File app);

	/**
	 * Launch an application specified by a File representing the application and
	 * a File supplied as a document to open in the application.
	 *
	 * @param app      File representing an application
	 * @param document File to open in <code>app</code>
	 *
	 * @return true if the file was opened without error
	 */
	boolean launchApp(File app, File document);

	/**
	 * Open a file using the default application for that file type.
	 *
	 * @param file File to open with all default settings
	 *
	 * @return true if the file was opened without error
	 */
	boolean openFile(File file);

	/**
	 * Returns the current time in milliseconds as the platform provides it.
	 */
	long currentTimeMillis();

	/**
	 * Determines whether or not the user is using a screen reader.
	 *
	 * @return 1 known to be true, 0 known to be false, -1 unknown
	 */
	int usingScreenReader();
}
