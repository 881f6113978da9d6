package com.dormelio.util;

/**
 * This class contains DebugFlag instances to be used by classes found in the
 * com.dormelio.util packages.
 * 
 * @see DebugFlag
 */
public class UtilDebug
{
	/** Not instantiable. */
	private UtilDebug()
	{
	}

	/** Show I18n set-up problems. */
	public static final DebugFlag I18N = DebugFlag.get("util.i18n");

	/** Show resource activity. */
	public static final DebugFlag RESOURCE = DebugFlag.get("util.resource");

	/** Show resource bundle loading. */
	public static final DebugFlag RESOURCE_LOAD = DebugFlag.get("util.resource.load");

	/** Show resource read statistics. */
	public static final DebugFlag RESOURCE_READ = DebugFlag.get("util.resource.read");

	/** Show resource URL fixes. */
	public static final DebugFlag RESOURCE_URL = DebugFlag.get("util.resource.url");

	/** Show version registration. */
	public static final DebugFlag VERSION = DebugFlag.get("util.version");

	/** Always open URLs with the external browser launcher. */
	public static final DebugFlag BROWSER_EXTERN = DebugFlag.get("util.browser.extern");

	/** Use the browser service for mailto: URLs too. */
	public static final DebugFlag BROWSER_SERVICE = DebugFlag.get("util.browser.service");

	/** Show URLs handed to the browser. */
	public static final DebugFlag BROWSER_URL = DebugFlag.get("util.browser.url");

	/** Show tasks run by the SwingRunner. */
	public static final DebugFlag SWING_INVOKE = DebugFlag.get("util.swing.invoke");

	/** Show object pool scavenging. */
	public static final DebugFlag OBJECT_POOL = DebugFlag.get("util.objectPool");

	/** Show Java Web Start console handling. */
	public static final DebugFlag JWS_CONSOLE = DebugFlag.get("util.jws.console");

	/** Show image loading. */
	public static final DebugFlag IMAGE_LOADING = DebugFlag.get("util.image.loading");

	/** Show JPEG handling. */
	public static final DebugFlag JPEG = DebugFlag.get("util.image.jpeg");

	/** Show signed URL checks. */
	public static final DebugFlag SIGNED_URL = DebugFlag.get("util.signedURL");

	/** Show URL download information. */
	public static final DebugFlag URL_INFO = DebugFlag.get("util.url.info");

	/** Make URL download restarts fail. */
	public static final DebugFlag RESTART_URL_FAIL = DebugFlag.get("util.url.restartFail");

	/** Throttle URL downloads to UtilTuning.ThrottledURLDownloadSpeed. */
	public static final DebugFlag DOWNLOAD_THROTTLE = DebugFlag.get("util.url.throttle");

	/** Show lock entry and exit. */
	public static final DebugFlag LOCKS = DebugFlag.get("util.locks");
}
