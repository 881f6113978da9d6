/*
 * Keeps named string settings in a Properties store, saves them to one file and loads them from
 * that file or a fallback, and announces each real change to listeners through
 * CPropertyChangeSupport. Every typed setter formats its value as text and ends in
 * setSetting(String, String), the single place where keys are removed and events fire. Typed
 * getters read the raw string and hand it to a static parser, which returns the caller's default
 * on null or malformed text. Nothing reaches disk until save() is called, and load() only adds or
 * overwrites keys.
 */
package com.dormelio.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class Preferences
{
  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private File                   file;
  /**
   * Used only by load(), in insertion order, as fallbacks when the primary file is null or
   * missing; save() never writes to them.
   */
  private List<File>             alternateFiles = new ArrayList<File>();
  private String                 comments;
  /**
   * Holds every setting; the key casts in this class assume that all keys are Strings.
   */
  private Properties             settings = new Properties();
  /**
   * Reports this Preferences as the event source for every change that setSetting fires.
   */
  private CPropertyChangeSupport propertySupport =
                                     new CPropertyChangeSupport(this);

  /////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////

  public Preferences()
  {
  }
  /**
   * Copies only the key/value pairs; the file, alternates, comments and listeners of the source
   * are not carried over.
   */
  public Preferences(Preferences preferences)
  {
    synchronized (preferences)
    {
      Enumeration<Object> enm = preferences.settings.keys();
      while (enm.hasMoreElements())
      {
        Object key = enm.nextElement();
        settings.put(key, preferences.settings.get(key));
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Public methods
  /////////////////////////////////////////////////////////////////////////

  public Properties getStore()
  {
    // Returns the live store, so writes made through it bypass the no-op check and fire no change
    // events.
    return settings;
  }

  public void setFile(File file)
  {
    this.file = file;
  }
  public File getFile()
  {
    return file;
  }

  public void addAlternateFile(File alternateFile)
  {
    alternateFiles.add(alternateFile);
  }
  public void removeAlternateFile(File alternateFile)
  {
    alternateFiles.remove(alternateFile);
  }

  public void setComments(String comments)
  {
    this.comments = comments;
  }
  public String getComments()
  {
    return comments;
  }

  public void load() throws IOException
  {
    File f = file;
    synchronized (alternateFiles)
    {
      // The loop body is empty and the update step picks the next alternate. With a null file and
      // alternates [a, b] where only b exists, f becomes a, then b, then stops. If none exist, f
      // ends as the last alternate and fails the check below.
      for (int index = 0;// set file param to first existing, or last alternate
          (f == null || !f.exists()) && index < alternateFiles.size();
          f = alternateFiles.get(index++));
    }
    // A missing file is not an error, and the settings already held are kept unchanged.
    if (f == null || !f.exists())
      return;

    FileInputStream in = null;
    try
    {
      in = new FileInputStream(f);
      // Properties.load merges into the current store without clearing it and fires no change
      // events.
      settings.load(in);
    }
    finally
    {
      // A failure on close is swallowed so it cannot replace an exception thrown while loading.
      if (in != null)
        try
        {
          in.close();
        }
        catch (IOException closeEx)
        // ignore
        {
        }
    }
  }
  /**
   * Writes only the primary file; with no file set, save quietly does nothing.
   */
  public void save() throws IOException
  {
    if (file == null)
      return;

    File dir = file.getParentFile();
    // The result of mkdirs is not checked; if it fails, the FileOutputStream constructor below
    // throws instead.
    if (dir != null && !dir.exists())
      dir.mkdirs();

    FileOutputStream out = null;
    try
    {
      out = new FileOutputStream(file);
      // Properties.store writes the comments as a header line (none when null) ahead of the
      // entries.
      settings.store(out, comments);
    }
    finally
    {
      if (out != null)
        try
        {
          out.close();
        }
        catch (IOException closeEx)
        {
        }
    }
  }

  public void updateTuningParameters() throws IllegalArgumentException,
      UnknownTuningParamException
  {
    TuningParamReader.read(settings, "tuning");
  }

  public void clearSetting(String name)
  {
    // Clearing is setting to null, which removes the key and fires an event whose new value is
    // null.
    setSetting(name, (String) null);
  }
  public void clearSettings(String nameStart)
  {
    // Matches keys by prefix, and each removal fires its own event; an empty prefix clears every
    // key.
    Enumeration<Object> enm = settings.keys();
    while (enm.hasMoreElements())
    {
      String key = (String) enm.nextElement();
      if (key.startsWith(nameStart))
        clearSetting(key);
    }
  }

  public boolean hasSetting(String name)
  {
    return settings.containsKey(name);
  }

  public String getSetting(String name)
  {
    return getSetting(name, null);
  }
  public String getSetting(String name, String dfault)
  {
    // The default is returned only when the key is absent.
    return settings.getProperty(name, dfault);
  }
  public void setSetting(String name, String value)
  {
    String oldValue = settings.getProperty(name);
    // Skips both removing an absent key and rewriting an equal value, so setting "5" over "5"
    // fires no event.
    if (oldValue == null && oldValue == value
        || (oldValue != null && oldValue.equals(value)))
      return;
    if (value == null)
      settings.remove(name);
    else
      settings.setProperty(name, value);
    // The setting name is the property name, so listeners registered for one name hear only that
    // key.
    propertySupport.firePropertyChange(name, oldValue, value);
  }

  public boolean getBooleanSetting(String name, boolean dfault)
  {
    // Only true/yes and false/no are recognised, in any case, so "1" yields the default.
    return booleanValue(getSetting(name), dfault);
  }
  public void setSetting(String name, boolean value)
  {
    setSetting(name, value ? "true" : "false");
  }

  public double getDoubleSetting(String name, double dfault)
  {
    return doubleValue(getSetting(name), dfault);
  }
  public void setSetting(String name, double value)
  {
    setSetting(name, String.valueOf(value));
  }

  public int getIntegerSetting(String name, int dfault)
  {
    return integerValue(getSetting(name), dfault);
  }
  public void setSetting(String name, int value)
  {
    setSetting(name, String.valueOf(value));
  }

  public Point getPointSetting(String name, Point dfault)
  {
    return pointValue(getSetting(name), dfault);
  }
  /**
   * Stored as "x,y", so Point(10, -4) becomes "10,-4" and pointValue reads it back.
   */
  public void setSetting(String name, Point point)
  {
    String val = null;

    if (point != null)
    {
      StringBuffer b = new StringBuffer();

      b.append(point.x);
      b.append(",");
      b.append(point.y);
      val = b.toString();
    }

    setSetting(name, val);
  }

  public Dimension getDimensionSetting(String name, Dimension dfault)
  {
    return dimensionValue(getSetting(name), dfault);
  }
  /**
   * Stored as "WxH" with a lowercase x, so 800 by 600 becomes "800x600".
   */
  public void setSetting(String name, Dimension dimension)
  {
    String val = null;

    if (dimension != null)
    {
      StringBuffer b = new StringBuffer();

      b.append(dimension.width);
      b.append("x");
      b.append(dimension.height);
      val = b.toString();
    }

    setSetting(name, val);
  }

  public Rectangle getRectangleSetting(String name, Rectangle dfault)
  {
    return rectangleValue(getSetting(name), dfault);
  }
  /**
   * Stored as "x,y,width,height", which rectangleValue needs as exactly four tokens.
   */
  public void setSetting(String name, Rectangle bounds)
  {
    String val = null;

    if (bounds != null)
    {
      StringBuffer b = new StringBuffer();

      b.append(bounds.x);
      b.append(",");
      b.append(bounds.y);
      b.append(",");
      b.append(bounds.width);
      b.append(",");
      b.append(bounds.height);
      val = b.toString();
    }

    setSetting(name, val);
  }

  public Color getColorSetting(String name, Color dfault)
  {
    return colorValue(getSetting(name), dfault);
  }
  /**
   * Only red, green and blue are stored, so a translucent colour reads back opaque.
   */
  public void setSetting(String name, Color color)
  {
    String val = null;

    if (color != null)
    {
      StringBuffer b = new StringBuffer();

      b.append(color.getRed());
      b.append(",");
      b.append(color.getGreen());
      b.append(",");
      b.append(color.getBlue());
      val = b.toString();
    }

    setSetting(name, val);
  }

  public File getFileSetting(String name, File dfault)
  {
    return fileValue(getSetting(name), dfault);
  }
  /**
   * The absolute path is stored, so a relative File is read back as absolute.
   */
  public void setSetting(String name, File file)
  {
    String val = null;

    if (file != null)
      val = file.getAbsolutePath();

    setSetting(name, val);
  }

  public File[] getFileListSetting(String name, File[] dfault)
  {
    return fileListValue(getSetting(name), dfault);
  }
  /**
   * Paths are joined with File.pathSeparator. An empty array stores "" rather than removing the
   * key, and a path that contains the separator splits into two on reading.
   */
  public void setSetting(String name, File[] files)
  {
    String val = null;

    if (files != null)
    {
      StringBuffer b = new StringBuffer();

      for (int i = 0;i < files.length;i++)
      {
        if (b.length() != 0)
          b.append(File.pathSeparator);
        b.append(files[i].getAbsolutePath());
      }

      val = b.toString();
    }

    setSetting(name, val);
  }

  /**
   * Returns a new map; an empty prefix copies every setting.
   */
  public Map<String, String> getSettings(String nameStart)
  {
    Map<String, String> map = new HashMap<String, String>();

    Enumeration<Object> enm = settings.keys();
    while (enm.hasMoreElements())
    {
      String key = (String) enm.nextElement();
      if (key.startsWith(nameStart))
      {
        String value = (String) settings.get(key);
        map.put(key, value);
      }
    }

    return map;
  }
  public void setSettings(Preferences preferences)
  {
    setSettings(preferences.getSettings(""));
  }
  /**
   * Makes this store match the map. For example, {a=1, b=2} given {b=3, c=4} clears a, sets b to 3
   * and adds c, and each step fires its own event. Null values in the map count as absent.
   */
  public void setSettings(Map<String, String> map)
  {
    synchronized (map)
    {
      Enumeration<Object> enm = settings.keys();
      while (enm.hasMoreElements())
      {
        String key = (String) enm.nextElement();
        String oldValue = (String) settings.get(key);
        String newValue = null;
        if (map.containsKey(key))
          newValue = map.get(key);
        if (newValue == null)
          clearSetting(key);
        else if (!newValue.equals(oldValue))
          setSetting(key, newValue);
      }

      // The second pass adds the keys that exist only in the map.
      for (Object key : map.keySet())
        if (!settings.containsKey(key))
          setSetting((String) key, map.get(key));
    }
  }

  public void addSettingChangeListener(PropertyChangeListener l)
  {
    propertySupport.addPropertyChangeListener(l);
  }
  public void addSettingChangeListener(String setting,
      PropertyChangeListener l)
  {
    propertySupport.addPropertyChangeListener(setting, l);
  }
  public void removeSettingChangeListener(PropertyChangeListener l)
  {
    propertySupport.removePropertyChangeListener(l);
  }
  public void removeSettingChangeListener(String setting,
      PropertyChangeListener l)
  {
    propertySupport.removePropertyChangeListener(setting, l);
  }

  public static String stringValue(Object value, String dfault)
  {
    if (value == null)
      return dfault;

    return String.valueOf(value);
  }

  public String toString()
  {
    return toString("");
  }
  public String toString(String prefix)
  {
    return toString(this, prefix);
  }
  /**
   * Lines read "key: value" and are sorted, so the output does not depend on hash order. Locking
   * the store holds off Hashtable writers during the iteration.
   */
  public String toString(Preferences preferences, String prefix)
  {
    StringBuffer buf = new StringBuffer();
    LinkedList<String> list = new LinkedList<String>();
    Properties settings = preferences.getStore();
    synchronized (settings)
    {
      Iterator<Object> keyIter = settings.keySet().iterator();
      while (keyIter.hasNext())
      {
        String key = (String) keyIter.next();
        if (key.startsWith(prefix))
          list.add(key + ": " + settings.getProperty(key) + '\n');
      }
    }
    Collections.sort(list);
    Iterator<String> strIter = list.iterator();
    while (strIter.hasNext())
      buf.append(strIter.next());
    return buf.toString();
  }

  public static boolean booleanValue(Object value, boolean dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);
    if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes"))
      return true;
    if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("no"))
      return false;

    return dfault;
  }

  public static double doubleValue(Object value, double dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);
    try
    {
      // Double.parseDouble ignores surrounding whitespace, so " 2.5 " parses here, while
      // integerValue would return the default for the same padding.
      return Double.parseDouble(val);
    }
    catch (NumberFormatException ex)
    {
      return dfault;
    }
  }

  public static int integerValue(Object value, int dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);
    try
    {
      return Integer.parseInt(val);
    }
    catch (NumberFormatException ex)
    {
      return dfault;
    }
  }

  public static Point pointValue(Object value, Point dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);

    // StringTokenizer skips empty tokens, so "3,,4" and "3,4," both count as two tokens and parse
    // as (3, 4).
    StringTokenizer st = new StringTokenizer(val, ",");

    if (st.countTokens() != 2)
      return dfault;

    try
    {
      int x = Integer.parseInt(st.nextToken());
      int y = Integer.parseInt(st.nextToken());

      return new Point(x, y);
    }
    catch (Exception ex)
    {
      return dfault;
    }
  }

  public static Dimension dimensionValue(Object value, Dimension dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);

    // Only a lowercase x separates the values, so "800X600" is one token and gives the default.
    StringTokenizer st = new StringTokenizer(val, "x");

    if (st.countTokens() != 2)
      return dfault;

    try
    {
      int w = Integer.parseInt(st.nextToken());
      int h = Integer.parseInt(st.nextToken());

      return new Dimension(w, h);
    }
    catch (Exception ex)
    {
      return dfault;
    }
  }

  public static Rectangle rectangleValue(Object value, Rectangle dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);

    StringTokenizer st = new StringTokenizer(val, ",");

    if (st.countTokens() != 4)
      return dfault;

    try
    {
      int x = Integer.parseInt(st.nextToken());
      int y = Integer.parseInt(st.nextToken());
      int w = Integer.parseInt(st.nextToken());
      int h = Integer.parseInt(st.nextToken());

      return new Rectangle(x, y, w, h);
    }
    catch (Exception ex)
    {
      return dfault;
    }
  }

  public static Color colorValue(Object value, Color dfault)
  {
    if (value == null)
      return dfault;

    String val = String.valueOf(value);

    StringTokenizer st = new StringTokenizer(val, ",");

    if (st.countTokens() != 3)
      return dfault;

    try
    {
      int r = Integer.parseInt(st.nextToken());
      int g = Integer.parseInt(st.nextToken());
      int b = Integer.parseInt(st.nextToken());

      // Components outside 0 to 255 make the Color constructor throw, so "300,0,0" returns the
      // default.
      return new Color(r, g, b);
    }
    catch (Exception ex)
    {
      return dfault;
    }
  }

  public static File fileValue(Object value, File dfault)
  {
    if (value == null)
      return dfault;

    // The text is not checked, so an empty value gives File("") rather than the default.
    return new File(String.valueOf(value));
  }

  public static File[] fileListValue(Object value, File[] dfault)
  {
    if (value == null)
      return dfault;

    List<File> list = new ArrayList<File>();
    // Empty tokens are skipped, so a stored "" yields an empty array, not the default.
    StringTokenizer st = new StringTokenizer(String.valueOf(value),
        File.pathSeparator);
    while (st.hasMoreTokens())
      list.add(new File(st.nextToken()));

    return list.toArray(new File[] {});
  }
}
