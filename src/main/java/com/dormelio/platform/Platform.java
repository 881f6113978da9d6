package com.dormelio.platform;

import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class isolates platform-specific functionality.  This class is a
 * system-independent layer over the services provided by the underlying
 * operating system.
 */
public abstract class Platform
{
	/**
	 * Minimum JRE version for JavaFX support on OSX.
	 */
	public static final String JAVAFX_JRE = "1.7.0_06+";
	
	/** Generic */
	public static final int GENERIC = 0;
	/** Platform: Windows: {@value} */
	public static final int PLATFORM_WINDOWS = 1;
	/** Platform: Mac: {@value} */
	public static final int PLATFORM_MACINTOSH = 2;
	/** Platform: Unix: {@value} */
	public static final int PLATFORM_UNIX = 3;

	/** CPU: X86: {@value} */
	public static final int ARCH_INTELx86 = 101;
	/** CPU: PowerPC: {@value} */
	public static final int ARCH_POWERPC = 102;
	/** CPU: SPARC: {@value} */
	public static final int ARCH_SPARC = 103;

	/** OS: Mac Classic: {@value} */
	private static final int OS_MAC_CLASSIC = 201;
	/** OS: OSX: {@value} */
	public static final int OS_MAC_OS_X = 202;
	/** OS: SOLARIS: {@value} */
	public static final int OS_SOLARIS = 250;
	/** OS: LINUX: {@value} */
	public static final int OS_LINUX = 300;
	/** OS: Windows 95: {@value} */
	public static final int OS_WINDOWS_95 = 400;
	/** OS: Windows 98: {@value} */
	public static final int OS_WINDOWS_98 = 401;
	/** OS: Windows ME: {@value} */
	public static final int OS_WINDOWS_ME = 402;
	/** OS: Windows NT: {@value} */
	public static final int OS_WINDOWS_NT = 403;
	/** OS: Windows 2000: {@value} */
	public static final int OS_WINDOWS_2K = 404;
	/** OS: Windows XP: {@value} */
	public static final int OS_WINDOWS_XP = 405;
	/** OS: Windows Vista: {@value} */
	public static final int OS_WINDOWS_VISTA = 406;
	/** OS: Windows 7: {@value} */
	public static final int OS_WINDOWS_7 = 407;

	/** LAFID: Generic L&F: {@value} */
	public static final int LAF_OTHER = 0;
	/** LAFID: None (unknown): {@value} */
	public static final int LAF_NONE = 500;
	/** LAFID: Metal L&F: {@value} */
	public static final int LAF_METAL = 501;
	/** LAFID: Aqua L&F: {@value} */
	public static final int LAF_AQUA = 502;
	/** LAFID: Windows L&F: {@value} */
	public static final int LAF_WINDOWS = 503;
	/** LAFID: MacIntosh L&F: {@value} */
	public static final int LAF_MACINTOSH = 504;

	/** Big Endian Byte Order: {@value} */
	public static final int BIG_ENDIAN = 601;
	/** Little Endian Byte Order: {@value} */
	public static final int LITTLE_ENDIAN = 602;

	/**
	 * Convenience boolean constant: false.
	 */
	public static final int FALSE = 0;
	/**
	 * Convenience boolean constant: true.
	 */
	public static final int TRUE = 1;
	/**
	 * Convenience boolean constant: (neither true nor false).
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Must stay volatile: getInstance() reads it outside the lock, and volatile ensures a thread
	 * that sees it non-null also sees a fully constructed instance.
	 */
	private static volatile PlatformAPI instance = null;

	/**
	 * Both fields are read and written only inside the synchronized getLAFID().
	 */
	private static boolean getLAFIDinit = false;
	private static Method getLAFIDmethod = null;

	//////////////////////////////////////////////////////////////////////////////
	// Platform
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the platform category. Suitable for comparing to {@link #GENERIC},
	 * {@link #PLATFORM_WINDOWS}, {@link #PLATFORM_MACINTOSH} or
	 * {@link #PLATFORM_UNIX}.
	 *
	 * @return platform type
	 */
	public static int getPlatform()
	{
		// The static methods of this class all forward to the single PlatformAPI returned by
		// getInstance(), which is created on first use.
		return getInstance().getPlatform();
	}

	/**
	 * Return the full platform name as a string.
	 *
	 * @return name of platform
	 */

	public static String getPlatformName()
	{
		return getInstance().getPlatformName();
	}

	/**
	 * Return a device code string. When device override debugging is enabled,
	 * the code of the selected device is returned instead.
	 *
	 * @return device code
	 */
	public static String getDeviceCode()
	{
        // Override codes apply only while DEVICE_OVERRIDE is on. The first enabled device flag
        // wins, in the order iPhone, Android phone, iPad, Android tablet. If no device flag is
        // set, the platform's own code is returned.
        if (PlatformDebug.DEVICE_OVERRIDE.show())
        {
            if (PlatformDebug.IPHONE_DEVICE.show())
                return "Mi";
            if (PlatformDebug.ANDROID_PHONE_DEVICE.show())
                return "Ma";
            if (PlatformDebug.IPAD_DEVICE.show())
                return "MI";
            if (PlatformDebug.ANDROID_TABLET_DEVICE.show())
                return "MA";
        }

		return getInstance().getDeviceCode();

	}

	//////////////////////////////////////////////////////////////////////////////
	// CPU
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the architecture of the underlying hardware platform.  This method
	 * returns a generic constant such as {@link #ARCH_INTELx86}.
	 *
	 * @return the architecture type, e.g. ARCH_INTELx86, etc.
	 */
	public static int getArch()
	{
		return getInstance().getArch();
	}

	/**
	 * Return the byte order of the underlying hardware platform.  Suitable
	 * for comparing to {@link #LITTLE_ENDIAN} or {@link #BIG_ENDIAN}.
	 *
	 * @return byte order
	 */
	public static int getByteOrder()
	{
		return getInstance().getByteOrder();
	}

	/**
	 * Return whether or not hardware is 64 bit addressable
	 *
	 * @return whether or not hardware is 64 bit addressable
	 */
	public static boolean is64BitAddressable()
	{
		return getInstance().is64BitAddressable();
	}

	/**
	 * Return a string with additional arch info.
	 *
	 * @return detailed arch string
	 */
	public static String getArchName()
	{
		return getInstance().getArchName();
	}

	//////////////////////////////////////////////////////////////////////////////
	// OS
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the general operating system type. Suitable for comparing to
	 * {@link #OS_MAC_OS_X}, {@link #OS_LINUX}, etc.
	 *
	 * @return OS ID
	 */
	public static int getOS()
	{
		return getInstance().getOS();
	}

	/**
	 * Return the full OS name as a string.
	 *
	 * @return name of OS
	 */
	public static String getOSName()
	{
		return getInstance().getOSName();
	}

	/**
	 * Return the current version of the OS.
	 *
	 * @return OS version.  For example, 10 from "Mac OS 10.3.9"
	 */
	public static int getVersion()
	{
		return getInstance().getVersion();
	}

	/**
	 * Return the current release of the OS.
	 *
	 * @return OS release.  For example, 3 from "Mac OS 10.3.9"
	 */
	public static int getRelease()
	{
		return getInstance().getRelease();
	}

	/**
	 * Return the current bugfix level of the OS.
	 *
	 * @return bugfix level. For example, 9 from "Mac OS 10.3.9"
	 */
	public static int getBugfix()
	{
		return getInstance().getBugfix();
	}

	/**
	 * This checks if the OS type matches and the OS version
	 * (version.release.bugfix) matches a certain version string.
	 *
	 * @param os      the OS to check
	 * @param version the version string, e.g. "3.7.5"
	 *
	 * @return true if both the OS and its version match
	 */
	public static boolean checkOSVersion(int os, String version)
	{
		final PlatformAPI api = getInstance();

		// A different OS returns false without comparing versions.
		if (api.getOS() != os) return false;

		// Builds "version.release.bugfix" from the numeric parts. For example, version 10, release
		// 3 and bugfix 9 give "10.3.9", which is then matched against the requested version or
		// range.
		final String osVersion = api.getVersion() + "." + api.getRelease() + "." + api.getBugfix();
		return VersionSupport.matchVersion (osVersion, version);
	}

	/**
	 * Return the patch level as a string.
	 *
	 * @return patch level string
	 */
	public static String getPatch()
	{
		return getInstance().getPatch();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Info
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return a full version string.
	 *
	 * @return version string
	 */
	public static String getVersionString()
	{
		return getInstance().getVersionString();
	}

	/**
	 * Returns a string with information about the Platform.
	 *
	 * @return information string
	 */
	public static String getInfo()
	{
		return getInstance().getInfo();
	}


	/**
	 * Returns a more verbose description of the Platform.
	 *
	 * @return detailed info string
	 */
	public static String getDetailedInfo()
	{
		return getInstance().getDetailedInfo();
	}

	/**
	 * Returns a string with information about the Java environment on this
	 * Platform.
	 *
	 * @return Java info string
	 */
	public static String getJavaInfo()
	{
		return getInstance().getJavaInfo();
	}

	/**
	 * A convenience method to determine whether the platform supports JavaFX.
	 * Only OSX running a JRE matching {@link #JAVAFX_JRE} is considered capable.
	 *
	 * @return True if this platform is JavaFX capable
	 */
	public static boolean isJavaFXEnabled ()
	{
		boolean supported;
		try
		{
			// Short-circuit: the JRE version is checked only on OSX. A RuntimeException from the
			// check counts as not supported.
			supported = getOS() == OS_MAC_OS_X && Platform.checkJREVersion(Platform.JAVAFX_JRE);
		}
		catch (RuntimeException e)
		{
			supported = false;
			System.out.println ("Unable to identify the JRE: " + e.getMessage());
		}

		return supported;
	}

	//////////////////////////////////////////////////////////////////////////////
	// CPU
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the number of CPUs in the local system.
	 *
	 * @return number of CPUs
	 */
	public static int getCPUCount()
	{
		return getInstance().getCPUCount();
	}

	/**
	 * Return the operating system-reported clock frequency in Hz.
	 *
	 * @param id the CPU id
	 *
	 * @return clock frequency in Hz
	 */
	public static long getCPUFrequency(int id)
	{
		return getInstance().getCPUFrequency(id);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Java environment
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Verify that the "java.version" of the currently running JVM matches
	 * a specified string.
	 *
	 * @param   version  String containing version to match. This string can
	 *                   be a range of versions.
	 *
	 * @return  true if the source version matches the key, false otherwise.
	 */
	public static boolean checkJavaVersion(String version)
	{
		return VersionSupport.matchVersion(System.getProperty("java.version"), version);
	}

	/**
	 * Verify that version of the currently running JVM matches
	 * a specified string.
	 *
	 * This is the virtual machine version, not the actual official
	 * version of Java.
	 *
	 * @param   version  String containing version to match. This string can
	 *                   be a range of versions.
	 *
	 * @return  true if the source version matches the key, false otherwise.
	 */
	public static boolean checkJVMVersion(String version)
	{
		// If "java.vm.version" is not set, "1.1.8" is matched instead.
		return VersionSupport.matchVersion(
			System.getProperty("java.vm.version", "1.1.8"), version);
	}

	/**
	 * Verify that version of the currently running JRE matches
	 * a specified string.
	 *
	 * @param   version  String containing version to match. This string can
	 *                   be a range of versions.
	 *
	 * @return  true if the source version matches the key, false otherwise.
	 *
	 **/
	public static boolean checkJREVersion(String version)
	{
		// If "java.runtime.version" is not set, "1.1.8" is matched instead.
		return VersionSupport.matchVersion(
			System.getProperty("java.runtime.version", "1.1.8"), version);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Look and Feel
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the current look and feel ID (if any).
	 *
	 * @return LAF id
	 *
	 **/
	public static int getLAF()
	{
		String id;

		// Any Throwable from the lookup, including the UnsupportedOperationException thrown when
		// no LAF ID is available, is reported as LAF_NONE.
		try
		{
			id = getLAFID();
		}
		catch (Throwable ignored)
		{
			return LAF_NONE;
		}

		// Both "Aqua" and "MacOSX" map to LAF_AQUA. Any unlisted ID maps to LAF_OTHER, not
		// LAF_NONE.
		if (id.equals("Aqua") || id.equals("MacOSX"))
			return LAF_AQUA;
		else if (id.equals("Windows"))
			return LAF_WINDOWS;
		else if (id.equals("Metal"))
			return LAF_METAL;
		else if (id.equals("Mac"))
			return LAF_MACINTOSH;
		else
			return LAF_OTHER;
	}

	/**
	 * Returns the LAF ID of the currently installed look and feel if any.
	 *
	 * @return current LAF ID
	 *
	 * @throws UnsupportedOperationException if the LAF ID cannot be obtained
	 **/
	private static synchronized String getLAFID() throws IllegalAccessException
	{
		// The flag is set before the lookup, so the lookup runs once per class load. A failed
		// lookup leaves the method null, and every later call then throws.
		if (!getLAFIDinit)
		{
			getLAFIDinit = true;

			try
			{
				// use reflection so we don't create a class dependency
				Class clazz = Class.forName("com.dormelio.gui.GuiUtils");
				// Reflection keeps this package free of a compile-time dependency on the GUI
				// class. invoke(null) below means getLAFID must be a static, no-argument method.
				getLAFIDmethod = clazz.getMethod("getLAFID");
			}
			catch (Throwable ignored)
			{
			}
		}

		if (getLAFIDmethod != null)
		{
			try
			{
				return (String)getLAFIDmethod.invoke(null);
			}
			catch (IllegalAccessException ignored)
			{
			}
			catch (InvocationTargetException ignored)
			{
			}
		}

		// Reached when the method could not be found or the call failed.
		throw new UnsupportedOperationException();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Application
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Register the application with the platform.
	 */
	public static void setApplication(PlatformApp app)
	{
		getInstance().setApplication(app);
	}

	/**
	 * The time to perform application-level initialization.
	 */
	public static void applicationInit()
	{
		getInstance().applicationInit();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Filesystem / files
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the MIME Type for the specified file, if known.
	 *
	 * @param file the file to check
	 *
	 * @return a MIME type for this file
	 */
	public static String getMimeType(File file)
	{
		return getInstance().getMimeType(file);
	}

	/**
	 * Return the MIME Type for the file with the specified name, if known.
	 *
	 * @param name the name of the file to check
	 *
	 * @return a MIME type for this file
	 */
	public static String getMimeType(String name)
	{
		return getInstance().getMimeType(name);
	}

	/**
	 * Return a suffix string for files of the specified MIME type.
	 *
	 * @param mimeType the platform specific mime type
	 *
	 * @return a file suffix
	 */
	public static String getSuffix(String mimeType)
	{
		return getInstance().getSuffix(mimeType);
	}

	/**
	 * Return the default directory.
	 *
	 * @return default directory object
	 */
	public static File getDefaultDir()
	{
		return getInstance().getDefaultDir();
	}

	/**
	 * Return a File to a temp directory which can be used to store transient
	 * data.
	 *
	 * @return a File referring to a temporary directory
	 *
	 */
	public static File getTempDir()
	{
		return getInstance().getTempDir();
	}

	/**
	 * Return the preferences directory.
	 *
	 * @return preferences directory object
	 */
	public static File getPreferencesDir()
	{
		return getInstance().getPreferencesDir();
	}

	/**
	 * Returns the root directory that log file paths are relative to.
	 *
	 * @return The file path of this relativity
	 */
	public static File getLogRelPathRoot()
	{
		return getInstance().getLogRelPathRoot();
	}

	/**
	 * Return the path as a platform-dependent string.
	 *
	 * @return a path string as expected by the underlying platform
	 */
	public static String getNativePath(File path)
	{
		return getInstance().getNativePath(path);
	}

	/**
	 * Return the path string as a platform-dependent string.
	 *
	 * @param path the path to process
	 *
	 * @return a path string as expected by the underlying platform
	 */
	public static String getNativePath(String path)
	{
		return getInstance().getNativePath(path);
	}

	/**
	 * Return the string representation of a filename cleaned up to be
	 * compliant with this filesystem.
	 *
	 * @param filename  string representing a filename from the user
	 * @param visible   whether the resulting file should be visible
	 *
	 * @return String obeying platform's filename rules
	 */
	public static String cleanFilename(String filename, boolean visible)
	{
		return getInstance().cleanFilename(filename, visible);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Paths: conversion & manipulation
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return a filename with characters illegal on this filesystem removed.
	 *
	 * @param filename  string representing a filename from the user
	 *
	 * @return String obeying platform's filename rules
	 */
	public static String filterFilename(String filename)
	{
		return getInstance().filterFilename(filename);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Memory
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return a string containing the current virtual machine memory status.
	 *
	 * @return formatted string with memory statistics
	 */
	public static String getMemoryStatus()
	{
		return getInstance().getMemoryStatus();
	}

	/**
	 * Return an enhanced string containing some additional memory stats.
	 *
	 * @return extended memory stats string
	 *
	 */
	public static String getExtendedMemoryStatus()
	{
		return getInstance().getExtendedMemoryStatus();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Spawning
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Locate an application on the native platform capable of handling
	 * documents of the MIME type indicated by <code>mimeType</code>.
	 *
	 * @param mimeType  MIME Type to use when searching for an application
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	public static File findAppByMIME(String mimeType)
	{
		return getInstance().findAppByMIME(mimeType);
	}

	/**
	 * Locate an application on the native platform that handles files with
	 * suffix <code>extension</code>.
	 *
	 * @param extension  File extension for application lookup
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	public static File findAppByExtension(String extension)
	{
		return getInstance().findAppByExtension(extension);
	}

	/**
	 * Locate an application on the native platform in an implementation
	 * dependent manner.
	 *
	 * @param appRef  Reference to an application using an implementation
	 *                dependent metaphor.
	 *
	 * @return File representing application if found, <code>null</code> otherwise
	 */
	public static File findAppByReference(String appRef)
	{
		return getInstance().findAppByReference(appRef);
	}

	/**
	 * Launch an application specified by a File representing the application.
	 *
	 * @param app  File representing an application
	 *
	 * @return true if the application was launched without error
	 */
	public static boolean launchApp(File app)
	{
		return getInstance().launchApp(app);
	}

	/**
	 * Launch an application specified by a File representing the application and
	 * a File supplied as a document to open in the application.
	 *
	 * @param app      File representing an application
	 * @param document File to open in <code>app</code>
	 *
	 * @return true if the file was opened without error
	 */
	public static boolean launchApp(File app,
		File document)
	{
		return getInstance().launchApp(app, document);
	}

	/**
	 * Open a file using the default application for that file type.
	 *
	 * @param file File to open with all default settings
	 *
	 * @return true if the file was opened without error
	 */
	public static boolean openFile(File file)
	{
		return getInstance().openFile(file);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Utility
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the current time in milliseconds as provided by the platform.
	 *
	 * @return current time in milliseconds
	 */
	public static long currentTimeMillis()
	{
		return getInstance().currentTimeMillis();
	}


	/**
	 * Determines whether or not the user is using a screen reader.
	 *
	 * @return 1 known to be true, 0 known to be false, -1 unknown
	 *
	 */
	public static int usingScreenReader()
	{
		// The result uses the TRUE, FALSE and UNKNOWN constants (1, 0, -1).
		return getInstance().usingScreenReader();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Misc / helper methods
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the Platform instance, creating it on first use. Simple access is
	 * possible via the cover methods in the Platform class.
	 *
	 * @return platform instance
	 */
	public static PlatformAPI getInstance()
	{
		// Double-checked locking: the unsynchronized test avoids taking the lock once an instance
		// exists. The second test inside the lock stops two racing threads from both calling
		// manufacture().
		if (instance == null)
		{
			synchronized (Platform.class)
			{
				if (instance == null) instance = manufacture();
			}
		}
		return instance;
	}

	/**
	 * Manufacture a Platform instance of the most specialized kind possible.
	 *
	 * @return platform subclass
	 */
	private static PlatformAPI manufacture()
	{
		PlatformAPI result = null;

		// Guard against a second singleton. When called from getInstance() under the lock,
		// instance is always null here.
		if (instance != null)
		{
			if (PlatformDebug.GENERAL.show())
				LogSupport.message("Platform: singleton already exists.");
			throw new RuntimeException(
				"Attempt to instantiate second Platform instance.");
		}
		try
		{
			// The class is chosen from "os.name" and loaded by name, so a new platform is
			// supported by adding a correctly named class to this package.
			String className = encodeName();
			if (PlatformDebug.GENERAL.show())
			{
				LogSupport.message(
					"Platform: Manufacturing Platform specialization: " + className + " for os.name: '" +
					System.getProperty("os.name", "*UNDEFINED*") + "'");
			}
			Class cls = Class.forName(className);
			// Any Exception in this block falls back to GenericPlatform. This covers a missing
			// class, a failed constructor, or a class that does not implement PlatformAPI, so
			// callers always get a non-null instance.
			result = (PlatformAPI)cls.newInstance();

			if (PlatformDebug.GENERAL.show())
			{
				LogSupport.message(result.getInfo());
				LogSupport.message(result.getJavaInfo());
			}
		}
		catch (Exception ex)
		{
			if (PlatformDebug.GENERAL.show())
			{
				LogSupport.message("Platform: exception during manufacture().");
				LogSupport.exception(Platform.class, "manufacture", ex, true);
			}
			result = new GenericPlatform();
		}

		return result;
	}


	/**
	 * Encode the system 'os.name' property to an appropriate class name.
	 */
	private static String encodeName()
	{
		// Maps "os.name" to a fully qualified class name in this package. For example, "Windows 7"
		// gives "...WindowsPlatform", "Linux" gives "...UnixPlatform", and a null property gives
		// "...GenericPlatform".
		String base = System.getProperty("os.name");
		StringBuffer encoded = new StringBuffer(64);

		// The package prefix is taken from this class's own name, so the lookup still works if the
		// package is renamed. If there is no package, the prefix is empty.
		String myPackage = Platform.class.getName();
		int pos = myPackage.lastIndexOf(".");
		if (pos < 0)
			myPackage = "";
		else
			myPackage = myPackage.substring(0, pos) + ".";

		if (base == null)
			return myPackage + "GenericPlatform";
		else if (base.startsWith("Windows"))
			return myPackage + "WindowsPlatform";
		else if (base.startsWith("Mac"))
			return myPackage + "MacOSXPlatform";
		else if (base.startsWith("SunOS") || base.startsWith("Linux"))
			return myPackage + "UnixPlatform";

		// Other names are turned into an identifier. Leading characters that cannot start a Java
		// identifier are skipped, only the first kept character is upper-cased, and later
		// characters that are not identifier parts are dropped. For example, "hp-ux" gives
		// "HpuxPlatform" and "FreeBSD" gives "FreeBSDPlatform".
		for (int ix = 0; ix < base.length(); ix++)
		{
			char ch = base.charAt(ix);
			if (encoded.length() == 0)
			{
				if (Character.isJavaIdentifierStart(ch))
				{
					if (Character.isLowerCase(ch)) ch = Character.toUpperCase(ch);
					encoded.append(ch);
				}
			}
			else
			{
				if (Character.isJavaIdentifierPart(ch)) encoded.append(ch);
			}
		}

		// A name with no usable characters falls back to GenericPlatform.
		if (encoded.length() == 0)
			return myPackage + "GenericPlatform";
		else
			return myPackage + encoded.toString() + "Platform";
	}
}
