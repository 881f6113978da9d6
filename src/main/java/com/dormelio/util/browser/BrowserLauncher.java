package com.dormelio.util.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Opens a URL with the system's own opener: the default browser, or the program registered for the URL's scheme.
 */
public class BrowserLauncher
{
	/** Not instantiable. */
	private BrowserLauncher()
	{
	}

	/**
	 * Hands a URL to the system's opener (on Windows the URL handler, on a Mac "open", else "xdg-open").
	 * 
	 * @param url the URL
	 * @throws IOException if the opener cannot be started
	 */
	public static void openURL(String url) throws IOException
	{
		String[] cmd;
		switch (Platform.getPlatform())
		{
			case Platform.PLATFORM_WINDOWS:
				cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
				break;
			case Platform.PLATFORM_MACINTOSH:
				cmd = new String[] { "open", url };
				break;
			default:
				cmd = new String[] { "xdg-open", url };
				break;
		}
		ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(cmd));
	}
}
