package com.dormelio.util;

import com.dormelio.platform.Platform;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * <p>
 * Provide internationalization support for strings in classes. Resources are loaded from the "Strings" bundle of the
 * package of the class and of the packages of each of its superclasses, up to the first 'java' class. Bundles of the
 * class's own package are searched first, so they override those of superclass packages.
 * </p>
 * <p>
 * When a GUI is available, instances are created as com.dormelio.gui.I18nUI so that GUI-specific resources such as
 * icons can be provided.
 * </p>
 */
public class I18n
{
	/**
	 * Size of each read in getBytes and the initial capacity of its output buffer.
	 */
	protected static final int READ_BLOCK_SIZE = 8192;

	/**
	 * Guards the static caches listMap and rsrcMap.
	 */
	private static final Object LOCK = new Object()
		{
		};
		
	private static final String UI_CLASS_NAME = "com.dormelio.gui.I18nUI";
	private static final Constructor UI_CTOR;
	
	static
	{
		Constructor uiCtor = null;
		
		// The UI class is looked up by name only when a display is available. Any failure,
		// including a missing class, leaves UI_CTOR null, and create() then returns plain
		// instances.
		if (!GraphicsEnvironment.isHeadless())
		{
			try
			{
				Class uiClass = Class.forName(UI_CLASS_NAME);
				uiCtor = uiClass.getConstructor(new Class[] {Object.class});
			}
			catch (Throwable t)
			{
				uiCtor = null;
				if (UtilDebug.I18N.show())
					LogSupport.message(I18n.class, "<clinit>", "Error loading " + UI_CLASS_NAME + ": " + Debug.getStackTrace(t));
			}
		}
		
		UI_CTOR = uiCtor;
	}

	public static I18n create(Object obj)
	{
		return create(obj, true);
	}

	public static I18n create(Object obj, boolean uiRequested)
	{
		// Without a UI constructor, or when no UI is requested, a plain instance is returned. If
		// the UI constructor exists but fails, a RuntimeException is thrown and there is no
		// fallback.
		if (uiRequested && UI_CTOR != null)
		{
			try
			{
				return (I18n) UI_CTOR.newInstance(new Object[] { obj });
			}
			catch (Throwable t)
			{
				throw new RuntimeException("Failed to create " + UI_CLASS_NAME + " instance for: " + obj, t);
			}
		}
		else
		{
			return new I18n(obj);
		}
	}

	protected static class DummyImage
		extends BufferedImage
	{
		protected DummyImage()
		{
			// Fixed 13x13 placeholder that loadImage returns when loading fails; isDummyImage
			// recognizes it by its type.
			super(13, 13, BufferedImage.TYPE_INT_RGB);
			paintImageData();
		}

		private void paintImageData()
		{
			int w = getWidth();
			int h = getHeight();
			Graphics2D g = null;

			try
			{
				g = createGraphics();

				g.setColor(Color.YELLOW);
				// fillRect(0, 0, 12, 12) paints pixels 0 to 11. drawRect(0, 0, 12, 12) then
				// outlines pixels 0 and 12 on each side, so the whole 13x13 image is painted.
				g.fillRect(0, 0, w - 1, h - 1);

				g.setColor(Color.BLACK);
				g.drawRect(0, 0, w - 1, h - 1);

				g.setStroke(new BasicStroke(1.3f));
				g.setColor(Color.RED);
				g.drawLine(0, 0, w - 1, h - 1);
				g.drawLine(0, h - 1, w - 1, 0);
			}
			finally
			{
				if (g != null)
					g.dispose();
			}
		}
	}

	/**
	 * Static caches shared by all instances: rsrcMap is keyed by package name and listMap by class
	 * name. Neither map is synchronized, so both are only used while holding LOCK, and getRsrcFor
	 * must be called under it.
	 */
	private static HashMap rsrcMap = new HashMap();
	private static HashMap listMap = new HashMap();

	private LinkedList getResourceList(Class cls)
	{
		Class scan = cls;
		String sName;
		String cName = scan.getName();
		LinkedList rsrcList;

		synchronized (LOCK)
		{
			// The cache is a classname -> List<Resource Bundle> map, so first
			// we check and see if we have already retrieved the resource list.
			if (listMap.containsKey(cName))
			{
				// The cached list is shared by every instance for this class name, so it must not
				// be modified.
				LinkedList result = (LinkedList) listMap.get(cName);
				if (UtilDebug.RESOURCE_LOAD.show())
					LogSupport.message(this, "getResourceList", fullName + ": reusing resources for " + cName + ": "
						+ result.hashCode());
				return result;
			}

			// The class wasn't found in the map, so we will proceed to process
			// the specified class...
			rsrcList = new LinkedList();
			LinkedList pkgList = new LinkedList();
			sName = cName;

			// We traverse the class hierachy upward until we hit 'java' (or
			// superclass 'Object', collecting package names until we find java)
			while (!sName.startsWith("java"))
			{
				int lastDot = sName.lastIndexOf('.');
				String pkg;
				// A class in the default package contributes the empty package name.
				if (lastDot < 0)
					pkg = "";
				else
					pkg = sName.substring(0, lastDot);

				// Add the package to the list of packages to include if not
				// already traversed for some reason.
				if (!pkgList.contains(pkg))
					pkgList.addLast(pkg);

				scan = scan.getSuperclass();
				sName = scan.getName();
			}

			// We now walk the packages starting at the leaf class, appending
			// to the resource list so that leaf class strings are found first
			// and thus override.
			Iterator i = pkgList.iterator();
			while (i.hasNext())
			{
				String pkg = (String) i.next();
				// Packages without a Strings bundle are skipped, so a class can end up with an
				// empty list.
				ResourceBundle rsrc = getRsrcFor(pkg, cls);
				if (rsrc != null)
				{
					if (UtilDebug.RESOURCE_LOAD.show())
						LogSupport.message(this, "getResourceList", fullName + ": including package " + pkg);
					rsrcList.addLast(rsrc);
				}
			}

			// ...then we cache the result for later.
			listMap.put(cName, rsrcList);
		}
		if (UtilDebug.RESOURCE_LOAD.show())
			LogSupport.message(this, "getResourceList", fullName + ": created resource list for " + cName + ": "
				+ rsrcList.hashCode());

		if (rsrcList.isEmpty())
			LogSupport.message(this, "getResourceList", "No resources available for " + cls.getName());

		return rsrcList;
	}

	private static ResourceBundle getRsrcFor(String pkg, Class cls)
	{
		// A null bundle is cached as well, so a package without a bundle is not looked up again.
		if (rsrcMap.containsKey(pkg))
			return (ResourceBundle) rsrcMap.get(pkg);

		ResourceBundle rsrc = Resource.getResourceFor(pkg, "Strings", cls);
		rsrcMap.put(pkg, rsrc);

		return rsrc;
	}

	private HashMap overrides = new HashMap();
	private LinkedList resources = new LinkedList();
	private String fullName = null;
	protected Class cls = null;

	/**
	 * Create an I18n instance for a given class, or for the class of a given object.
	 */
	protected I18n(Object obj)
	{
		super();

		if (obj instanceof Class)
		{
			cls = (Class) obj;
		}
		else
		{
			cls = obj.getClass();
		}
		// fullName must be set before getResourceList runs, because that method uses it in its log
		// messages.
		fullName = cls.getName();
		resources = getResourceList(cls);
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer(4 * 1024);

		result.append("# Resources for: " + fullName + "\n");

		Iterator i = resources.iterator();
		while (i.hasNext())
		{
			try
			{
				ResourceBundle rsrc = (ResourceBundle) i.next();
				result.append("# " + rsrc.getClass().getName() + " @ " + rsrc.hashCode() + ": " + rsrc.toString() + "\n");
				for (Enumeration keys = rsrc.getKeys(); keys.hasMoreElements();)
				{
					Object key = null;
					Object val = null;
					try
					{
						key = keys.nextElement();
						val = rsrc.getObject(key.toString());
					}
					catch (Throwable t)
					{
						// A value that fails to load is listed with the exception text in its
						// place.
						val = t.toString();
					}

					if (key != null)
						result.append(key.toString() + " = " + escapeNewlines(val.toString()) + "\n");
				}
			}
			catch (Throwable t)
			{}
		}

		return result.toString();
	}

	public void override(String key, String value)
	{
		overrides.put(key, value);
	}

	public void checkDefined(String key)
	{
		// Same search order as getString, without using the value. A null override counts as
		// absent.
		String value = (String) overrides.get(key);
		if (value != null)
			return; // found in override map so it's ok.

		Iterator i = resources.iterator();
		while (i.hasNext())
		{
			try
			{
				ResourceBundle rsrc = (ResourceBundle) i.next();
				rsrc.getString(key);
				return; // found in at least one resource bundle so it's ok
			}

			// not found here, try next...
			catch (MissingResourceException ex)
			{}
		}

		throw new MissingResourceException("Can't find resource for class " + fullName + ", key " + key, fullName, key);
	}

	/**
	 * Get a resource for a given property enum constant.
	 * The resource properties file is expected to define the
	 * named path property to a class path (found using the
	 * class loader).
	 * @param propKey the properties enum
	 * @return the resource or null if no specified path property is found.
	 * @see Resource#Resource(java.lang.Class, java.lang.String)
	 */
	public Resource getResource(PropertiesEnum propKey)
	{
		return getResource(propKey.propName());
	}

	/**
	 * Get a resource for a given key.
	 * The resource properties file is expected to define the
	 * named path property to a class path (found using the
	 * class loader).
	 * @param key the properties key
	 * @return the resource or null if no specified path property is found.
	 * @see Resource#Resource(java.lang.Class, java.lang.String)
	 */
	public Resource getResource(String key)
	{
		String path = getString(key);
		if (path == null)
			return null;
		return new Resource(cls, path);
	}

	/**
	 * Get the data from a file whose path is specified by the 'path' property for the given key.
	 * The resource properties file is expected to define the named path property to a class path
	 * (found using the class loader). Regardless of the actual file size, the resource data is
	 * loaded efficiently using a ByteArrayOutputStream.
	 * @param key the properties key used to lookup the resource path
	 * @return the resource data or null if no specified path property is found.
	 */
	public byte[] getBytes(String key)
		throws IOException
	{
		String path = getString(key);
		if (path == null)
			return null;

		// Class.getResourceAsStream resolves a relative path against cls's package and a path
		// starting with "/" against the classpath root.
		InputStream stream = cls.getResourceAsStream(path);
		if (stream == null)
			throw new IllegalArgumentException("Failed to open resource file " + path + " for " + key);

		ByteArrayOutputStream os = new ByteArrayOutputStream(READ_BLOCK_SIZE);
		int read = 0;
		byte[] buf = new byte[READ_BLOCK_SIZE];

		// Reporting section
		int count = 0, len = 0, min = buf.length + 1, max = -1;

		try
		{
			do
			{
				read = stream.read(buf);
				if (read > 0)
				{
					os.write(buf, 0, read);

					// Running statistics for block size...
					count++;
					len += read;
					if (read < min)
						min = read;
					if (read > max)
						max = read;
				}
			}
			while (read >= 0);
		}
		finally
		{
			// Closed even when a read fails.
			stream.close();
		}
		// The average is rounded: 10000 bytes read in 2 blocks gives (10000 + 1) / 2 = 5000.
		if (UtilDebug.RESOURCE_READ.show())
		{
		    LogSupport.message(this, "getBytes", path + ":\t" + len + "\t" + min // length, min,
		    																	// max
		    		+ "\t" + max + "\t" + count + "\t" // count
		    		+ (count > 0 ? (len + (count / 2)) / count : 0)); // avg
		}

		os.flush();
		return os.toByteArray();
	}

	/**
	 * Get a unformatted user-readable string resource for a given key.
	 */
	public String getString(PropertiesEnum propKey)
	{
		return getString(propKey.propName());
	}
	
	/**
	 * Get a formatted string with replacement arguments.
	 *
	 * @param propKey The key to use to get the base string value
	 * @param params The replacement arguments.
	 * @return The formatted message.
	 *
	 * @see MessageFormat
	 */
	public String getString(PropertiesEnum propKey, Object... params)
	{
		return getString(propKey.propName(), params);
	}
	
	/**
	 * Versions of getString methods for use with keys which have not been updated for PropertiesEnum.
	 */
	public String getStringLegacy(String key)
	{
		return getString(key);
	}
	
	/**
	 * Versions of getString methods for use with keys which have not been updated for PropertiesEnum.
	 */
	public String getStringLegacy(String key, Object... params)
	{
		return getString(key, params);
	}
	
	public String getFormattedString(PropertiesEnum propKey, Object [] params)
	{
		return getFormattedString(propKey.propName(), params);
	}
	
	/**
	 * Get an integer value. The string resource must either be prefixed by '0x' or '#' if in hexadecimal, or it must be
	 * a string represntation of a decimal value.
	 */
	public int getInt(PropertiesEnum propKey)
	{
		return getInt(propKey.propName());
	}
	
	/**
	 * Get the (read-only) message object for the given resource key.
	 * 
	 * @param propKey the properties key value whose value names the message key.
	 * @return the message
	 */
	public I18nMessage getMessage(PropertiesEnum propKey)
	{
		return getMessage(propKey.propName());
	}
	
	/**
	 * Get the (read-only) message object for the given resource key with parameters.
	 * 
	 * @param propKey the properties key value whose value names the message key.
	 * @param params the parameters to inject into the resource.
	 * @return the message
	 */
	public I18nMessage getMessage(PropertiesEnum propKey, Object... params)
	{
		return getMessage(propKey.propName(), params);
	}
	
	/**
	 * Versions of getMessage methods for use with keys which have not been updated for PropertiesEnum.
	 */
	public I18nMessage getMessageLegacy(String key)
	{
		return getMessage(key);
	}

	/**
	 * Versions of getMessage methods for use with keys which have not been updated for PropertiesEnum.
	 */
	public I18nMessage getMessageLegacy(String key, Object... params)
	{
		return getMessage(key, params);
	}
	/**
	 * Get a URL for an image.
	 * 
	 * @see #getURLforPath(String)
	 */
	public URL getImageUrl(PropertiesEnum propKey)
	{
		return getImageUrl(propKey.propName());
	}
	
	/**
	 * Convert a path to a URL, using this resource's class-loader result
	 * in the case of relative paths.
	 * @param propKey the properties key whose name is used as the path.
	 * @return null if the url can't be found
	 * @see Class#getResource(java.lang.String)
	 */
	public URL getURLforPath(PropertiesEnum propKey)
	{
		return getURLforPath(propKey.propName());
	}

	/**
	 * Convert a path to a URL, using this resource's class-loader result
	 * in the case of relative paths.
	 * @param path the path of the resource files.
	 * @return null if the url can't be found
	 * @see Class#getResource(java.lang.String)
	 */
	public URL getURLforPath(String path)
	{
		URL url;
		// A leading "/" means a classpath resource. Anything else is tried first as an absolute
		// URL and, if malformed, resolved relative to cls.
		if (path.startsWith("/"))
			url = cls.getResource(path);
		else
		{
			try
			{
				url = new URL(path);
			} catch (MalformedURLException mux)
			{
				url = cls.getResource(path);
			}
		}
		if (HAS_JAR_URL_BUG)
			url = fixJarURL(url);
		return url;
	}

	/**
	 * Get an image for a given key.
	 * 
	 * @param key the resource key (used as a property key to lookup a file path).
	 * @return an image instance (may be a dummy image).
	 */
	public Image getImage(String key)
	{
		String path = getString(key);
		if (path == null)
			return null;

		return loadImage(path, key);
	}

	/**
	 * Get an image for a given properties key.
	 * 
	 * @param propKey the resource match key (used as a property key to lookup a file path).
	 * @return an image instance (may be a dummy image).
	 */
	public Image getImage(PropertiesEnum propKey)
	{
		return getImage(propKey.propName());
	}

	/**
	 * Check to see if the given image is the dummy image used when an image load fails.
	 * 
	 * @return true if the image is a dummy image
	 */
	public boolean isDummyImage(Image img)
	{
		return img instanceof DummyImage;
	}

	public ImageIcon getIcon(String key)
	{
		// This class has no icon support; both getIcon calls always throw.
		throw new UnsupportedOperationException("Icon resources not supported: " + key);
	}

	public ImageIcon getIcon(PropertiesEnum propKey)
	{
		throw new UnsupportedOperationException("Icon resources not supported: " + propKey);
	}

	protected String getString(String key)
	{
		String value = (String) overrides.get(key);
		if (value != null)
			return value; // override map takes highest precedence

		Iterator i = resources.iterator();
		while (i.hasNext())
		{
			try
			{
				ResourceBundle rsrc = (ResourceBundle) i.next();
				// Overrides are checked first, then bundles from the leaf class's package outward;
				// the first bundle that has the key wins.
				return rsrc.getString(key);
			}

			// not found here, try next one...
			catch (MissingResourceException ex)
			{}
		}

		// This method never returns null: a key found nowhere throws.
		throw new MissingResourceException("Can't find resource for class " + fullName + ", key " + key, fullName, key);
	}
	/**
	 * Get a formatted string with replacement arguments.
	 * 
	 * @param key the resource key name.
	 * @param params The replacement arguments.
	 * @return the formatted string.
	 */
	protected String getString(String key, Object... params)
	{
			return getFormattedString(key, params);
	}

	/**
	 * Get an integer value. The string resource must either be prefixed by '0x' or '#' if in hexadecimal, or it must be
	 * a string represntation of a decimal value.
	 */
	protected int getInt(String key)
	{
		String value = getString(key);
		// "0x1F" gives 31, "#ff" gives 255 and "42" gives 42. Any other text throws
		// NumberFormatException.
		if (value.startsWith("0x") || value.startsWith("0X"))
			return Integer.parseInt(value.substring(2), 16);
		else if (value.startsWith("#"))
			return Integer.parseInt(value.substring(1), 16);
		else
			return Integer.parseInt(value);
	}

	/**
	 * Get a formatted string with replacement arguments.
	 * 
	 * @param key The key to use to get the base string value
	 * @param params The replacement arguments.
	 * @return The formatted message.
	 * 
	 * @see MessageFormat
	 */
	protected String getFormattedString(String key, Object[] params)
	{
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in the resource
		// must be written as two.
		return MessageFormat.format(getString(key), params);
	}

	/**
	 * Get the (read-only) message object for the given resource key.
	 * 
	 * @param key the message key.
	 * @return the message
	 */
	protected I18nMessage getMessage(String key)
	{
		// The key is checked here, so an undefined key fails when the message is created.
		checkDefined(key);
		return new I18nMessage(fullName, key);
	}

	/**
	 * Get the (read-only) message object for the given resource key with parameters.
	 * 
	 * @param key the message key.
	 * @param params the parameters to inject to the resource.
	 * @return the message
	 */
	protected I18nMessage getMessage(String key, Object... params)
	{
		checkDefined(key);
		String[] sParams = new String[params.length];
		// Parameters are stored as text, and a null parameter becomes "null".
		for (int i = 0; i < sParams.length; i++)
			sParams[i] = String.valueOf(params[i]);
		return new I18nMessage(fullName, key, sParams);
	}

	/**
	 * Do the 'low level' work to load an image file, falling back to a dummy image.
	 */
	protected Image loadImage(String path, String key)
	{
		URL url = getURLforPath(path);
		// A path that resolves to nothing throws. An image that exists but cannot be loaded falls
		// back to DummyImage instead.
		if (url == null)
			throw new IllegalArgumentException("Image resource " + path + " not found for " + key);

		Image result = null;
		try
		{
			result = ImageSupport.loadImage(url);
		}
		catch (Throwable t)
		{
			LogSupport.exception(I18n.class, "loadImage", t, true);
		}
		if (result == null)
		{
			LogSupport.message(I18n.class, "loadImage", "Failed to load image '" + path + "' for key " + key
				+ ", using default image.");
			result = new DummyImage();
		}

		return result;
	}

	/**
	 * Get the URL to use as the image file source for the path named by the key's string resource value.
	 */
	protected URL getImageUrl(String key)
	{
		String path = getString(key);
		return getURLforPath(path);
	}

	/**
	 * This convenience method retrieves the class context from an I18n message.
	 * 
	 * @param msg I18n message
	 * @return class context of the message
	 */
	protected static Class getMessageContext(final I18nMessage msg)
	{
		return ((msg != null) ? msg.getContext() : null);
	}

	/**
	 * This convenience method builds the message key from an I18n message.
	 * 
	 * @param msg I18n message
	 * @return full message key (e.g. "org.a.b.ResourcePart_MyMessage")
	 */
	protected static String getMessageName(final I18nMessage msg)
	{
		return msg.getMessageName();
	}

	//
	// ---- java 1.5.0_18 and earlier have a bug in jar:jar: URLs, so we must fix them. ----
	//
	protected final boolean HAS_JAR_URL_BUG = !Platform.checkJavaVersion("1.5.0_19+");

	protected URL fixJarURL(URL url)
	{
		if (url == null)
			return url;
		if (!HAS_JAR_URL_BUG)
			return url;
		// Only jar: URLs without the "!/" entry separator are rewritten.
		if (!"jar".equals(url.getProtocol())) // not a jar: URL
			return url;
		if (url.toString().indexOf("!/") >= 0) // already ok
			return url;

		String path = url.getPath();
		URL result = url;
		try
		{
			URLConnection con = url.openConnection();
			// The connection's permission name is used as the local path of the archive. If no
			// such file exists, the URL is kept unchanged.
			String permitName = con.getPermission().getName();
			if (permitName == null)
			{
				return url;
			}

			File f = new File(permitName);
			if (!f.exists())
				return url;
			// The URL is rebuilt as "jar:" + the file URL + "!/" + the original path.
			result = new URL("jar:" + f.toURL().toExternalForm() + "!/" + path);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return url;
		}
		if (UtilDebug.RESOURCE_URL.show())
			LogSupport.message(I18n.class, "fixJarURL", "Fixing " + url + " => " + result);
		return result;
	}

	// Replaces linefeeds and carriage returns with the escape sequences "\n" and "\r" so that a value is written on a
	// single line.
	private String escapeNewlines(String s)
	{
		// The capacity leaves room for the escape sequences, which add one character for each line
		// break.
		StringBuffer result = new StringBuffer(s.length() * 3 / 2);

		// Delimiters come back as tokens of their own, so "a\r\nb" becomes a, backslash, r,
		// backslash, n, b on a single line.
		StringTokenizer parser = new StringTokenizer(s, "\n\r", true);

		while (parser.hasMoreTokens())
		{
			String token = parser.nextToken();
			if ("\n".equals(token))
				result.append("\\n");
			else if ("\r".equals(token))
				result.append("\\r");
			else
				result.append(token);
		}

		return result.toString();
	}
}
