package com.dormelio.platform;

import com.dormelio.util.DebugFlag;

/**
 * Debugging flags for Platform implementations
 */
public class PlatformDebug
{
	/** General debugging messages. */
	public static final DebugFlag GENERAL =
		DebugFlag.get("platform");

	/**
	 * Allow debugging a screen reader in use state without a screen reader in
	 * use.
	 */
	public static final DebugFlag PRETEND_USING_SCREEN_READER =
		DebugFlag.get("platform.pretendUsingScreenReader");

	/**
	 * Enable overriding the reported device code.
	 */
	public static final DebugFlag DEVICE_OVERRIDE =
		DebugFlag.get("device.override");

	/**
	 * Set override to iPhone platform.
	 */
	public static final DebugFlag IPHONE_DEVICE =
		DebugFlag.get("device.iphone");

	/**
	 * Set override to Android Phone platform.
	 */
	public static final DebugFlag ANDROID_PHONE_DEVICE =
		DebugFlag.get("device.android.phone");

	/**
	 * Set override to iPad platform.
	 */
	public static final DebugFlag IPAD_DEVICE =
		DebugFlag.get("device.ipad");

	/**
	 * Set override to Android Tablet platform.
	 */
	public static final DebugFlag ANDROID_TABLET_DEVICE =
		DebugFlag.get("device.android.tablet");

	/** Not instantiable. */
	private PlatformDebug()
	{
	}
}
