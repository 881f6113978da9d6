package com.dormelio.util.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class for launching a web browser based on a URI or URL. 
 * When running under JNLP we will attempt to use the JavaWebStart API to
 * launch the web browser using {@code BasicService}, but if that fails, or if
 * the service is not available, the {@code BrowserLauncher} will be used as a fallback.
 *  
 */
public class BrowserUtil
{
  private static Object basicService = null;
  private static Method showDocMethod = null;
  private static final boolean isWindows = Platform.getPlatform() == Platform.PLATFORM_WINDOWS;
  
  // Use the JNLP BasicService if it's available
  static
  {
    // Reflection lets this class load without the JNLP API on the classpath. Any failure, or a
    // service that reports no browser support, leaves showDocMethod null, and every call then
    // falls back to BrowserLauncher.
    try
    {
      Class<?> serviceManager = Class.forName("javax.jnlp.ServiceManager");
      Method lookup = serviceManager.getMethod("lookup", String.class);  
      basicService = lookup.invoke(null, "javax.jnlp.BasicService");
      Method isSupported = basicService.getClass().getMethod("isWebBrowserSupported");
      boolean isAvailable = ((Boolean) isSupported.invoke(basicService)).booleanValue();
      if (isAvailable)
        showDocMethod = basicService.getClass().getMethod("showDocument", URL.class);
    }
    catch (Throwable ue)
    {
      showDocMethod = null;
    }
  }
  
  private BrowserUtil()
  {
    // Prevent instantiation of this class
  }
  
  /**
   * Open a web browser for the given URI String.  The {@code URL} equivalent of the String 
   * will be used if the JNLP service is available; otherwise the string is passed directly
   * to the {@code BrowserLauncher}.
   * 
   * @param uriToOpen String representation of a URI, may be @code{http}, or some other scheme that
   * is supported by the default browser.
   * 
   * @throws IOException
   */
  public static final void gotoURL(String uriToOpen)
    throws IOException
  {
    // BrowserLauncher takes the raw string, so schemes that java.net.URL rejects still work on
    // this path.
    if (showDocMethod == null || UtilDebug.BROWSER_EXTERN.show())
    {
      LogSupport.message(BrowserUtil.class, "gotoURL",
        "Launching URI '" + uriToOpen + "' using BrowserLauncher");
      BrowserLauncher.openURL(uriToOpen);
    }
    else
    {
      URL url = null;
      
      try
      {
        url = new URL(uriToOpen);
      }
      catch (MalformedURLException mue)
      {
        // On a malformed string url stays null, so gotoURL(URL) returns without opening anything
        // and BrowserLauncher is not tried.
        LogSupport.exception(BrowserUtil.class, "gotoURL", mue, true,
          "Processing URI: '" + uriToOpen + "'");
      }
      
      gotoURL(url);
    }
  }

  /**
   * Open a web browser for the given URL.  If the URL is {@code null} this method returns without
   * doing anything.
   * 
   * @param openURL the URL to open.  If this is {@code null} no action is performed.
   * @throws IOException
   */

  public static final void gotoURL(URL	openURL)
    throws IOException
  {
    if (openURL != null)
    {
      // BROWSER_EXTERN forces BrowserLauncher for every URL. On Windows, mailto URLs also skip
      // BasicService unless BROWSER_SERVICE is set.
      if (showDocMethod != null && !UtilDebug.BROWSER_EXTERN.show() && (
        !isWindows || !"mailto".equalsIgnoreCase(openURL.getProtocol()) || UtilDebug.BROWSER_SERVICE.show()))
      {
        try
        {
          if (UtilDebug.BROWSER_URL.show())
          {
            LogSupport.message(BrowserUtil.class,"gotoURL", "Opening URL: " + openURL);
            LogSupport.message(BrowserUtil.class, "gotoURL", "   show doc: " + showDocMethod);
          }

          // Call basicService.showDocument(URL);
          Object shown = showDocMethod.invoke(basicService, openURL);

          if (UtilDebug.BROWSER_URL.show())
            LogSupport.message(BrowserUtil.class, "gotoURL", "   returned: " + shown);
          // Only an explicit Boolean.TRUE counts as shown. A false or null result falls through to
          // BrowserLauncher.
          if (Boolean.TRUE.equals(shown))
            return;
        }
        catch (Throwable ex)
        {
          // An IOException is rethrown without trying BrowserLauncher. Any other failure is logged
          // and falls through to it.
          if (ex instanceof IOException)
            throw (IOException)ex;

          Throwable cause = null;

          // Unwrapping logs the exception thrown by showDocument itself rather than the reflection
          // wrapper.
          if (ex instanceof InvocationTargetException)
            cause = ex.getCause();

          LogSupport.exception(BrowserUtil.class,"gotoURL", (cause != null) ? cause : ex, true,
            "Processing URL: " + openURL);
        }
      }

      // Fall back to the BrowserLauncher
      LogSupport.message(BrowserUtil.class, "gotoURL", "Launching URL '" + openURL + "' using BrowserLauncher");
      BrowserLauncher.openURL(openURL.toString());
    }
  }
}
