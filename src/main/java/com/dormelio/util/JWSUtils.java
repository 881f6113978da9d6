package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Utilities specific to Java Web Start (JWS).
 * <p>Provides utilities specific to JWS.  These utilities are necessary in that
 * JWS provides both minimal utilities on it's own but also assumes dependencies
 * on it's own classes which are not present in non-JWS implementations.
 * <p>Some JWS-specific features require reflection to avoid runtime
 * classnotfound problems when this class is actually used in a non-JWS
 * environment.
 *
 */
public class JWSUtils
{
  // indicates if jws classes are available at runtime
  private static boolean loadedOK = false;


  // Classes and methods for dealing with the java web start console
  private static Class jctrl  = null;
  private static Class cctrl  = null;
  private static Class cwin   = null;
  private static Class helper = null;
  private static Method setControllerMethod      = null;
  private static Method displayVersionMethod     = null;
  private static Method displayHelpMethod        = null;
  private static Method showConsoleIfEnabledMethod=null;
  private static Method getControllerMethod      = null;
  private static Method getConsoleMethod         = null;
  private static Method setConsoleMethod         = null;
  private static Method createConsoleMethod      = null;
  private static Method isConsoleVisibleMethod   = null;
  private static Method showConsoleMethod        = null;
  private static Method appendMethod             = null;

  private static PrintStream tapStream = null;

  static
  {
    // All reflective lookups happen once, at class load. If any class or method is missing,
    // loadedOK stays false and every console call below returns early instead of throwing.
    try
    {
      jctrl = Class.forName("com.sun.javaws.util.JavawsConsoleController");
      cctrl = Class.forName("com.sun.deploy.util.ConsoleController");
      cwin  = Class.forName("com.sun.deploy.util.ConsoleWindow");
      helper= Class.forName("com.sun.deploy.util.ConsoleHelper");
      setControllerMethod       = helper.getMethod("setConsoleController", new Class[] {cctrl});
      displayVersionMethod      = helper.getMethod("displayVersion");
      displayHelpMethod         = helper.getMethod("displayHelp");
      getControllerMethod       = jctrl.getMethod("getInstance");
      getConsoleMethod          = jctrl.getMethod("getConsole");
      setConsoleMethod          = jctrl.getMethod("setConsole", new Class[] {cwin});
      createConsoleMethod       = cwin.getMethod("create", new Class[] {cctrl});
      isConsoleVisibleMethod    = cwin.getMethod("isConsoleVisible");
      showConsoleMethod         = cwin.getMethod("showConsole", new Class[] {boolean.class});
      appendMethod              = cwin.getMethod("append", new Class[] {String.class});

      // This is set last, so it is true only when every class and method above resolved.
      loadedOK = true;
    }
    catch (Throwable t)
    {
      // Catching Throwable covers linkage errors as well as the checked lookup exceptions.
      loadedOK = false;

      if (UtilDebug.JWS_CONSOLE.show())
        LogSupport.message(JWSUtils.class, "<clinit>",
            Debug.getStackTrace(t));
    }
  }

  /**
   * Returns true if the Java Web Console classes are available (from JWS),
   * false if not.  The Console classes should be available whenever
   * Java Web Start is running.  Other Java implementations are unlikely
   * to have these classes available in the classpath.
   *
   * @return true if Java Web Start Console classes are available
   */
  public static boolean isConsoleAvailable()
  {
    return loadedOK;
  }

  /**
   * Displays the Java Web Start console and dumps any startup information,
   * such as logging information and usage messages to it.  If any problems
   * occur, they are logged.  If Java Web Start is not active, the classes
   * needed for the console will not be available and this call does
   * nothing.
   */
  public static void showConsole()
  {
    if (!loadedOK)
      return;

    try
    {
      Object controller = null;
      Object console    = null;

      // The static methods are invoked with a null target.
      controller = getControllerMethod.invoke(null, null);
      console = getConsoleMethod.invoke(controller, null);

      // A null console means none exists yet. Only on this first creation is output redirected and
      // the startup text written. Otherwise the existing window is just shown again.
      if (console == null)
      {
        console = createConsoleMethod.invoke(null, new Object[] {controller});
        setConsoleMethod.invoke(controller, new Object[] {console});
        setControllerMethod.invoke(null, new Object[] {controller});
        isConsoleVisibleMethod.invoke(console, null);
        showConsoleMethod.invoke(console, new Object[] {Boolean.TRUE});

        Runnable redir = new Runnable()
        {
          public void run()
          {
            // The tap is created and registered once, so repeated redirects never add a second
            // system tap.
            if (tapStream == null)
            {
              // Autoflush makes each println flush, and each flush pushes the text into the
              // console through RedirectStream.flush.
              tapStream = new PrintStream(new RedirectStream(), true);
              LogSupport.addSystemTap(tapStream);
            }

            try
            {
              String s = displayVersionMethod.invoke(null, null) + "\n";

              if (s != null)
                tapStream.println(s);

              s = displayHelpMethod.invoke(null, null) + "\n";

              if (s != null)
                tapStream.println(s);
            }
            catch (Exception ex)
            {
              LogSupport.message(this, "run", Debug.getStackTrace(ex));
            }

            // History is replayed after the version and help text, so messages logged before the
            // window existed still appear in it.
            LogSupport.replayHistory(tapStream);
          }
        };

        LightweightTimer t = new LightweightTimer((byte) 2, redir);

        // The redirection runs through the timer after 200 ms, not inside this call.
        t.scheduleIn(200L);
      }
      else
      {
        isConsoleVisibleMethod.invoke(console, null);
        showConsoleMethod.invoke(console, new Object[] {Boolean.TRUE});
      }
    }
    catch (Throwable t)
    {
      LogSupport.message(JWSUtils.class, "showConsole",
          Debug.getStackTrace(t));
    }
  }

  /**
   * Returns the cache directory where the current jar file is installed (if
   * it exists).
   *
   * @return the directory containing the current jar file (or null if none)
   */
  public static File getCacheDir()
  {
    // The cache directory is taken to be the directory holding the jar that loaded this class.
    File jar = getJarForClass(JWSUtils.class);

    if (jar == null)
      return null;

    String parent = jar.getParent();

    // no cache files here
    if (parent == null)
      return null;

    File result = new File(parent);

    // A parent that does not exist or is not a directory also gives null.
    if (!result.isDirectory())
      return null;

    return result;
  }

  /**
   * Returns the jar file of a class which is present in a jar file on disk
   * (not a network resource).
   *
   * @param c the class whose jar is returned
   *
   * @return the jar file containing c (or null if none)
   */
  public static File getJarForClass(Class c)
  {
    File result = null;

    try
    {
      // The resource path is absolute, e.g. com.dormelio.util.JWSUtils becomes
      // "/com/dormelio/util/JWSUtils.class".
      URL classURL = c.getResource("/" + c.getName().replace('.', '/') + ".class");

      // A class loaded from a plain directory has a "file" URL and gives null. If no resource is
      // found, the null URL fails here and is handled by the catch below.
      if (!"jar".equalsIgnoreCase(classURL.getProtocol()))
        return null;

      // For a jar URL this is the inner URL plus the entry, e.g.
      // "file:/opt/app/u.jar!/com/dormelio/util/JWSUtils.class".
      String path = classURL.getFile();

      if (path == null)
        return null;

      // throw away fragment piece if needed
      int hash = path.indexOf('#');

      if (hash >= 0)
        path = path.substring(0, hash);

      // throw away query piece if needed
      int ref = path.lastIndexOf('?');

      if (ref >= 0)
        path = path.substring(0, ref);

      // now extract only the file part (not any inner jar data)
      // path starts with: file:path_to_file '!' ...
      if (!path.startsWith("file:"))
        return null;

      // This drops the 5 characters of "file:", leaving "/opt/app/u.jar!/com/...".
      path = path.substring(5);

      int pos = path.indexOf('!');

      // Without a '!' there is no entry separator, so no jar path can be split off.
      if (pos < 0 || pos >= path.length())
        return null;

      // a '+' in a URL's path is itself; escapes stand for UTF-8 bytes
      path = URLDecoder.decode(path.substring(0, pos).replace("+", "%2B"), "UTF-8");
      // An escaped path such as "/opt/my%20app/u.jar" decodes to "/opt/my app/u.jar".
      result = new File(path);
    }
    catch (Throwable t)
    {
      // Any failure is logged and results in null rather than an exception.
      LogSupport.exception(JWSUtils.class, "getCacheDir", t, true);
      result = null;
    }

    return result;
  }

  /**
   * OutputStream implementation to direct output to the JWS console.
   */
  private static class RedirectStream extends OutputStream
  {
    /**
     * Written bytes accumulate here, and nothing reaches the console until flush.
     */
    ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
    Object[]              appendArgs = new Object[1];

    public synchronized void write(int b) throws IOException
    {
      buf.write(b);
    }

    public synchronized void write(byte[] b, int off, int len)
      throws IOException
    {
      buf.write(b, off, len);
    }

    /**
     * Each flush sends exactly the bytes written since the previous flush, then empties the
     * buffer.
     */
    public synchronized void flush() throws IOException
    {
      buf.flush();

      byte[] data = buf.toByteArray();
      buf.reset();

      // The bytes are decoded with the platform default charset.
      String str = new String(data);
      Object controller = null;
      Object console = null;

      try
      {
        // The controller and console are looked up again on every flush rather than cached.
        controller = getControllerMethod.invoke(null, null);
        console = getConsoleMethod.invoke(controller, null);
        appendMethod.invoke(console, new Object[] {str});
      }
      catch (Throwable t)
      {
        // Reflection failures become an IOException. PrintStream never rethrows it; it only sets
        // its error flag, so println callers see nothing.
        throw new IOException("Failed to send to console: " + t);
      }
    }
  }
}
