package com.dormelio.util;

import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The VersionManager class manages product versions, library versions, and
 * copyright strings for all objects contained within the same Java
 * ClassLoader scope.  To use the class each distributable core, package
 * library, application, or component should contain a Resource properties
 * file in one of the classes in each package included in the distribution.
 * The first level of the Resource bundle search looks for a resource bundle
 * valid for the package name with the ".Version" appended to it.  For
 * example, in the package: <CODE>com.dormelio.util.common</CODE>
 * a properties file named <CODE>Version.properties</CODE> is found at:
 *
 * <pre>com/dormelio/util/common/<B>Version.properties</B></pre>
 *
 * If the bundle is not found, or does not contain the wanted key, the search
 * continues with the enclosing packages.
 * <p>
 * Each package bundle should contain information about the Component or
 * Product contained within the package.  The resources to find are:
 * <DL>
 * <DT> <B>Product.name</B>
 *    <DD> The name to show for the application. <I>REQUIRED</I>
 * <DT> <B>Product.version</B>
 *    <DD> The version to show for the application. <I>REQUIRED</I>
 * <DT> <B>Product.build</B>
 *    <DD> The build to show for the application.
 * <DT> <B>Product.copyrightDate</B>
 *    <DD> The date(s) to be put in the product/package copyright.
 *         Required if <B>Product.copyrightBy</B> is given.
 * <DT> <B>Product.copyrightBy</B>
 *    <DD> The holder name for the product/package copyright.
 *         Required if <B>Product.copyrightDate</B> is given.
 * <DT> <B>Product.copyrightTerms</B>
 *    <DD> The terms statement for the product/package copyright.
 * <DT> <B>Component.name</B>
 *    <DD> The component name passed to the registration method <I>REQUIRED</I>
 * <DT> <B>Component.version</B>
 *    <DD> The component version passed to the registration method <I>REQUIRED</I>
 * <DT> <B>Component.copyrightDate</B>
 *    <DD> The date(s) to be put in the component copyright <I>OPTIONAL</I>,
 *         required if <B>Component.copyrightBy</B> is given.
 * <DT> <B>Component.copyrightBy</B>
 *    <DD> The holder name for the component copyright <I>OPTIONAL</I>,
 *         required if <B>Component.copyrightDate</B> is given.
 * <DT> <B>Component.copyrightTerms</B>
 *    <DD> The terms statement for the component copyright <I>OPTIONAL</I>
 * <DT> <B>Component.dependencies</B>
 *    <DD> The class list for libraries that must be registered as part of
 *               this component.  These libraries' version information will be
 *               added to the component information.
 * <DT> <B>Library.name</B>
 *    <DD> The library name <I>REQUIRED</I>
 * <DT> <B>Library.version</B>
 *    <DD> The library version
 * <DT> <B>Library.copyright</B>
 *    <DD> The library copyright statement
 * <DT> <B>Library.url</B>
 *    <DD> The World Wide Web link to the library information
 * <DT> <B>Library.dependencies</B>
 *    <DD> The class list for libraries that must be registered as part of
 *               this library.  These libraries' version information will be
 *               added to the component information.
 * </DL>
 * The version information for the primary product must be created using the
 * <B>Product</B> resources.  The products package bundle (or one of the bundles
 * in a package where multiple classes use this class) must specify the required
 * <B>Product</B> resources.  This bundle may also define the resources needed
 * for components contained in the package.  Other classes or packages contained
 * within the product's ClassLoader may register itself using the
 * <B>Component</B> resources.  If this bundle includes <B>Component.dependencies</B>,
 * the dependencies <I>must</I> have resources defined that meet the
 * requirements.
 *
 * <h2>Resource Version Usage</h2>
 * <P>The acual copyright text shown by the Product object will be created by
 * combining the <B>Product.*</B> resources.  The actual copyright shown by each
 * of the <B>Component</B> copyrights will be created by combining the
 * <B>Component.*</B> resources.  If no copyright information is desired for a
 * component, the <B>Component</B> copyright resources may be omitted.  If the
 * <B>Product</B> and any registered <B>Component</B> share all common copyright
 * information (holder, terms, and other copyright details), the date spans will
 * be merged.
 */
@Singleton
public class VersionManager implements ComponentRegistrar
  {
  /**
   * The major version number represents an incompatable change to the class or
   * framework API.
   */
  private static final int    PRODUCT_MAJOR = 0;

  /**
   * The minor version number represents a major feature addition to the class
   * or framework API.
   */
  private static final int    PRODUCT_MINOR = 1;

  /**
   * The patch version number represents a minor feature addition to the class
   * or framework API and/or a bug fix to existing API capabilities. Patch
   * level 0 is assumed for library/component patches.
   */
  private static final int    PRODUCT_PATCH = 2;

  /**
   * Padding source for toString(int). Gaps longer than this string are filled in chunks of its
   * length.
   */
  private static final String WHITESPACE = "                                ";

  /**
   * Storage for arbitrary version names and values used with the VersionManager.
   */
  class Version
    {
    public String name    = null;
    public int[]  version = null;

    /**
     * Stores the passed array itself, not a copy.
     */
    public Version(String verName, int[] ver)
      {
      name = verName;
      version = ver;
      }

    public Version(String verName, String ver)
      {
      name = verName;
      version = parse(ver);
      }

    public String getVersionString() {
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < version.length; i++)
        {
        if (i > 0)
          buf.append('.');
        buf.append(version[i]);
        }

      return buf.toString();
      }

    public String toString(int pad)
      {
      StringBuffer buf = new StringBuffer(name);
      // The pad is pad - name.length() + 1 spaces. With pad 6 and name "Core" that is 3 spaces, so
      // versions line up one column after the longest name. A negative count becomes a single
      // space.
      int          ws  = pad - name.length() + 1;

      if (ws < 0)
        ws = 1;

      while (ws > 0)
        {
        if (ws > WHITESPACE.length())
          {
          buf.append(WHITESPACE);
          ws -= WHITESPACE.length();
          }
        else
          {
          buf.append(WHITESPACE.substring(0, ws));
          ws = 0;
          }
        }

      buf.append(getVersionString());

      return buf.toString();
      }

    /**
     * Get a printable form of this version information.
     *
     */
    public String toString()
      {
      return toString(0);
      }

    public boolean isNewerThan(String vStr)
      {
      int[] ver = parse(vStr);

      for (int i = 0; i < version.length; i++)
        {
        if (i >= ver.length)
          return true;

        if (version[i] > ver[i])
          return true;
        else if (version[i] < ver[i])
          return false;
        }

      return false;
      }
    }

  /**
   * Parse a version String into an array that can be used to construct a
   * valid product, component, or library version. All version strings are
   * treated as a series of integers separated by periods.  A three position
   * version string is assumed to represent [major].[minor].[patch]
   *
   */
  public static int[] parse(String string)
    {
    // Everything from the first underscore on is dropped, so "1.4_07" parses as "1.4". An
    // underscore at index 0 is kept and makes parseInt fail.
    int underscore = string.indexOf('_');

    if (underscore > 0)
      string = string.substring(0, underscore);

    ArrayList<Integer> version = new ArrayList<Integer>();

    // The tokenizer skips empty parts between periods, so "1..2" parses like "1.2". Any
    // non-numeric part throws NumberFormatException.
    StringTokenizer parser = new StringTokenizer(string, ".", false);

    while (parser.hasMoreTokens())
      {
      final String part  = parser.nextToken();
      final int    value = Integer.parseInt(part, 10);

      if (value < 0)
        throw new NumberFormatException("Version numbers may not have negative parts.");

      version.add(value);
      }

    final int size = version.size();
    if (size == 4 || size == 2)
      version.add(PRODUCT_PATCH, 0); // Insert a default patch level of 0.

    final int[] parts = new int[version.size()];

    for (int i = 0; i < parts.length; i++)
      parts[i] = version.get(i);

    return parts;
    }



  /**
   * Storage for arbitrary copyright information required by libraries,
   * components, and modules included in a version property based object. This
   * information may be used to generate reports, about box information, and
   * the like.
   */
  class Copyright
    {
    public String work    = null;
    public String holder  = null;
    public int[]  years   = null;
    public String terms   = null;

    public Copyright(String workName, String holderName,
                     String yearSpec, String termsText)
      {
      work    = workName;
      holder  = holderName;
      years   = new int[0];
      terms   = termsText;

      addYears(yearSpec);
      }

    /**
     * Takes comma-separated years and dash ranges: "1999-2001, 2004" adds 1999, 2000, 2001 and
     * 2004. prev holds a single year not yet added, and start holds the first year of an open
     * range. A blank spec adds nothing. A leading or trailing comma or dash, a reversed range, or
     * two years with only spaces between them throws.
     */
    public void addYears(String desc)
      {
      // The final argument true returns the delimiters as tokens, so commas and dashes can be told
      // apart. Spaces stay inside tokens and are trimmed.
      StringTokenizer parser  = new StringTokenizer(desc, ",-", true);
      int           prev    = -1;
      int           start   = -1;

      if (desc.trim().equals(""))
        return;

      while (parser.hasMoreTokens())
        {
        String token = parser.nextToken();
        token = token.trim();

        if (token.equals(","))
          {
          if (prev < 0)
            throw new IllegalArgumentException("Comma without preceeding year.  '"+desc+"'");

          addYear(prev);

          prev = -1;
          }
        else if (token.equals("-"))
          {
          if (start > 0)
            throw new IllegalArgumentException("Invalid construct '--'.  '"+desc+"'");
          else if (prev < 0)
            throw new IllegalArgumentException("Dash without preceeding year.  '"+desc+"'");

          start = prev;
          }
        else
          {
          int curr = Integer.parseInt(token, 10);

          if (start > 0)
            {
            if (start > curr)
              throw new IllegalArgumentException("Year range reversed '"+start+"-"+curr+"'");

            // prev still holds the range start after the range closes. Adding it again at the next
            // comma or at the end does nothing, because addYear ignores duplicates.
            for (int i = start; i <= curr; i++)
              addYear(i);

            start = -1;
            }
          else
            {
            if (prev > 0)
              throw new IllegalArgumentException("Years must be separated by commas or dashes.  '"+desc+"'");

            prev = Integer.parseInt(token, 10);
            }
          }
        }

      if (start > 0)
        throw new IllegalArgumentException("Copyright year spec ends with '-'.  '"+desc+"'");
      else if (prev < 0)
        throw new IllegalArgumentException("Copyright year spec ends with ','.  '"+desc+"'");
      else
        addYear(prev);
      }

    public void addYears(int[] yearList)
      {
      for (int i = 0; i < yearList.length; i++)
        addYear(yearList[i]);
      }

    /**
     * Keeps years ascending with no duplicates by copying into an array one larger, with the new
     * year at its insertion point. {2001,2005} plus 2003 gives {2001,2003,2005}; adding 2005 again
     * changes nothing.
     */
    public void addYear(int year)
      {
      for (int i = 0; i < years.length; i++)
        {
        if (year == years[i])
          return;
        else if (year < years[i])
          {
          int[] newYears = new int[years.length + 1];

          System.arraycopy(years, 0, newYears, 0, i);

          newYears[i] = year;

          System.arraycopy(years, i, newYears, i+1, years.length-i);

          years = newYears;

          return;
          }
        }

      int[] newYears = new int[years.length + 1];

      System.arraycopy(years, 0, newYears, 0, years.length);

      newYears[years.length] = year;

      years = newYears;
      }

    public boolean isCompatibleWith(Copyright other)
      {
      if ((!holder.equals(other.holder)))
        return false;
      else if (terms != null && other.terms != null && (!terms.equals(other.terms)))
        return false;
      else if (terms == null && other.terms != null)
        return false;
      else if (work != null && other.work != null && (!work.equals(other.work)))
        return false;

      return true;
      }

    public String toString()
      {
      StringBuffer buf   = new StringBuffer();
      String       dates = null;

      int          first = -1;
      int          last  = -1;

      // Consecutive years collapse into ranges, so {1999,2000,2001,2004} gives "1999-2001,2004".
      // With no years the date string is empty.
      for (int i = 0; i < years.length; i++)
        {
        if (last < 0)
          {
          buf.append(years[i]);
          last = first = years[i];
          }
        else if (last + 1 == years[i])
          last = years[i];
        else
          {
          if (last > first)
            {
            buf.append('-');
            buf.append(last);
            }

          buf.append(',');
          buf.append(years[i]);

          last = first = years[i];
          }
        }

      if (last > first)
        {
        buf.append('-');
        buf.append(last);
        }

      dates = buf.toString();
      buf.setLength(0);

      // i18n is the enclosing VersionManager's field. A work name selects the per-part message
      // form.
      if (work != null)
        buf.append(i18n.getString(StringsProperties.VERSIONMANAGER_PARTCOPYRIGHT, work, dates, holder));
      else
        buf.append(i18n.getString(StringsProperties.VERSIONMANAGER_COPYRIGHT, dates, holder));

      if (terms != null)
        {
        buf.append(", ");
        buf.append(terms);
        buf.append(".");
        }

      return buf.toString();
      }
    }

  /**
   * Information about the libraries (components or programs) used by a
   * product.  Each library is specified in the <code>Version.properties</code>
   * file in one of the packages included in the product.
   */
  class Library
    {
    String name;
    String version;
    String copyright;
    String URL;

    public Library(String libName, String ver, String rights, String url)
      {
      name = libName;
      version = ver;
      copyright = rights;
      URL = url;
      }

    public String toString()
      {
      return toString(0);
      }

    /**
     * Same column padding as Version.toString(int). A missing version prints as "null".
     */
    public String toString(int pad)
      {
      StringBuffer buf = new StringBuffer(name);
      int ws = pad - name.length() + 1;

      if (ws < 0)
        ws = 1;

      while (ws > 0)
        {
        if (ws > WHITESPACE.length())
          {
          buf.append(WHITESPACE);
          ws -= WHITESPACE.length();
          }
        else
          {
          buf.append(WHITESPACE.substring(0, ws));
          ws = 0;
          }
        }

      buf.append(version);

      return buf.toString();
      }
    }


  private Version productVer     = null;
  private String  productBuild   = null;
  private Copyright productCopyright = null;
  /**
   * Sorted by name through StringComparator, which sets the order of getVersions and
   * componentIterator.
   */
  private Map<String,Version> componentVer = new TreeMap<String,Version>(new StringComparator());
  private List<Copyright> componentCopyright = new LinkedList<Copyright>();
  /**
   * Keyed by package, so each package's library registers only once. libByName holds the same
   * objects by display name, and a later library with an equal name replaces the earlier one
   * there.
   */
  private Map<String,Library> libByPkg = new HashMap<String,Library>();
  private Map<String,Library> libByName = new TreeMap<String,Library>(new StringComparator());

  private I18n i18n = I18n.create(this);


  /**
   * Determine if a product version has been recorded by this VersionManager.
   *
   */
  public boolean hasVersions()
    {
    return productVer != null;
    }



  /**
   * Determine if any entry has copyright information.
   *
   */
  public boolean hasCopyrights()
    {
    return productCopyright != null || (!componentCopyright.isEmpty());
    }



  /**
   * Register the product using the passed object.  If passed a ResourceBundle,
   * the Product version information will be obtained directly from that
   * bundle.  Otherwise, the package bundle of the passed object will be used.
   * Only one product may be registered.
   *
   * @param   obj  ResourceBundle, class, or package with "Product" information
   */
  public void registerProduct(Object obj)
    {
    if (UtilDebug.VERSION.show())
      LogSupport.message(this, "registerProduct", "Register product using "+obj);

    ResourceBundle rsrc = getResourceFor(obj, "Product.name");

    if (rsrc == null)
      {
      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "registerProduct", "No version resources found for product "+obj);
      return;
      }

    // The build may come from a more specific package than the name. rsrc is the nearest bundle
    // holding Product.name, buildrsrc the nearest holding Product.build, and version and build are
    // read from buildrsrc first.
    ResourceBundle buildrsrc = getResourceFor(obj, "Product.build");

    if (buildrsrc == null)
      buildrsrc = rsrc;

    String pName   = getBundleString(rsrc, "Product.name");
    String pVer    = getBundleString(buildrsrc, "Product.version");
    String pBuild  = getBundleString(buildrsrc, "Product.build");

    // A blank or missing value from buildrsrc falls back to rsrc. Whitespace-only counts as blank.
    if (isEmpty(pBuild))
      pBuild = getBundleString(rsrc, "Product.build");

    if (isEmpty(pVer))
      pVer = getBundleString(rsrc, "Product.version");

    if (pName == null || pVer == null) // Build is optional
      {
      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "registerProduct", "Required values missing for product "+obj);
      return;
      }

    // The check and the assignment share one lock, so of two concurrent registrations only the
    // first succeeds and the second throws.
    synchronized (this)
      {
      if (productVer != null)
        throw new IllegalStateException("Only one product can be registered with the version manager.\n "+pName+" "+pVer);

      productVer       = new Version(pName, pVer);
      productCopyright = getCopyright(rsrc, "Product", null);
      productBuild     = pBuild;
      }
    }



  /**
   * Register a component using the passed object.  If passed a ResourceBundle,
   * the Component version information will be obtained directly from that
   * bundle.  Otherwise, the package bundle of the passed object will be used.
   * A product must be registered first.
   *
   * @param obj instance of a ResourceBundle, class, package, or service to
   * recover localized string information from.
   */
  public void registerComponent(Object obj)
    {
    if (UtilDebug.VERSION.show())
      LogSupport.message(this, "registerComponent", "Register component using "+obj);

    ResourceBundle rsrc = getResourceFor(obj, "Component.name");

    if (rsrc == null)
      {
      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "registerComponent", "No resouorces found for component "+obj);
      return;
      }

    String cName   = getBundleString(rsrc, "Component.name");
    String cVer    = getBundleString(rsrc, "Component.version");

    if (cName == null || cVer == null)
      {
      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "registerComponent", "Required values missing for component "+obj);
      return;
      }

    synchronized (this)
      {
      if (productVer == null)
        throw new IllegalStateException("A component may not be registered without a product.\n    "+cName+" "+cVer);

      Version version = new Version(cName, cVer);

      // PRODUCT_MAJOR, PRODUCT_MINOR and PRODUCT_PATCH are used as array indices 0, 1 and 2. Both
      // the product and the component version therefore need at least three parts after parsing,
      // or an ArrayIndexOutOfBoundsException is thrown; a one-part version such as "3" fails this
      // way.
      if (version.version[PRODUCT_MAJOR] != productVer.version[PRODUCT_MAJOR])
        throw new IllegalArgumentException("Component "+version+" has an incompatible major number with "+productVer);

      // The product version is raised to the newest component minor/patch level
      if (version.version[PRODUCT_MINOR] > productVer.version[PRODUCT_MINOR])
        {
        // The product's own array is changed in place, so getProductMinorVersion,
        // getProductPatchVersion and getVersions follow the newest component. A product at 1.2.0
        // becomes 1.3.1 after a 1.3.1 component, and a later 1.2.9 component leaves it at 1.3.1
        // because its minor number is lower.
        productVer.version[PRODUCT_MINOR] = version.version[PRODUCT_MINOR];
        productVer.version[PRODUCT_PATCH] = version.version[PRODUCT_PATCH];
        }
      else if (version.version[PRODUCT_MINOR] == productVer.version[PRODUCT_MINOR] &&
               version.version[PRODUCT_PATCH] >  productVer.version[PRODUCT_PATCH])
        productVer.version[PRODUCT_PATCH] = version.version[PRODUCT_PATCH];

      componentVer.put(cName, version);

      Copyright copyright = getCopyright(rsrc, "Component", cName);

      if (copyright != null && productCopyright != null && productCopyright.isCompatibleWith(copyright))
        {
        productCopyright.addYears(copyright.years);
        copyright = null;
        }

      if (copyright != null)
        componentCopyright.add(copyright);

      // Dependencies are parsed inside the lock, and parseDependencies is only reached from here.
      // libByPkg and libByName are therefore only written while this monitor is held.
      String dependencies = getBundleString(rsrc, "Component.dependencies");

      // Register the libraries this component depends on
      if (dependencies != null)
        parseDependencies(dependencies);
      }
    }


  /**
   * Generate a new Copyright object from the contents of the specified
   * ResourceBundle using <B>prefix</B> as the property name prefix.
   *
   * @return newly constructed copyright object or null if no copyright was
   * defined.
   */
  private Copyright getCopyright(ResourceBundle rsrc, String prefix, String part)
    {
    String holder = getBundleString(rsrc, prefix+".copyrightBy");
    String dates  = getBundleString(rsrc, prefix+".copyrightDate");
    String terms  = getBundleString(rsrc, prefix+".copyrightTerms");

    if ((dates == null && holder == null))
      return null;
    else if ((dates != null && holder != null))
      return new Copyright(part, holder, dates, terms);
    else
      throw new IllegalArgumentException("Both "+prefix+".copyrightBy and "+prefix+".copyrightDate are required.");
    }


  /**
   * Get the list of all library or components that have registered version
   * information into the VersionManager.
   *
   * @return a String of all the components and their version information with
   * the first place being the product version.  The format of this string is:
   * <PRE>ProdName  Major.Minor.Patch
   *    Comp1    Major.Minor.Patch
   *    Comp2    Major.Minor.Patch</PRE>
   */
  public String getVersions()
    {
    if (!hasVersions())
      return "";

    StringBuffer buf = new StringBuffer();
    // nameLen covers components and libraries but not the product, whose line is never padded.
    int    nameLen = 0;

    buf.append(productVer);
    if (productBuild != null)
      {
      buf.append('.');
      buf.append(productBuild);
      }
    buf.append('\n');

    Iterator compNames = componentVer.keySet().iterator();

    while (compNames.hasNext())
      {
      String nm = (String) compNames.next();

      if (nm.length() > nameLen)
        nameLen = nm.length();
      }

    Iterator libNames = libByName.keySet().iterator();

    while (libNames.hasNext())
      {
      String nm = (String) libNames.next();

      if (nm.length() > nameLen)
        nameLen = nm.length();
      }

    Iterator compVerNames = componentVer.keySet().iterator();

    while (compVerNames.hasNext())
      {
      String nm  = (String) compVerNames.next();
      Version ver = componentVer.get(nm);

      // The product line already ends with '\n' and each entry starts with one, so a blank line
      // separates the product from its entries. Entries follow name order from the TreeMaps,
      // components first.
      buf.append("\n    ");
      buf.append(ver.toString(nameLen));
      }

    Iterator libVerNames = libByName.keySet().iterator();

    while (libVerNames.hasNext())
      {
      String nm  = (String) libVerNames.next();
      Library lib = libByName.get(nm);

      buf.append("\n    ");
      buf.append(lib.toString(nameLen));
      }

    return buf.toString();
    }


  /**
   * Get the product copyright for HTML display.
   *
   * @return the product copyright text, or an empty string if there is none
   */
  public String getHtmlCopyrights()
    {
    if (!hasCopyrights())
      return "";

    StringBuffer buf = new StringBuffer();

    if (productCopyright != null)
      buf.append(productCopyright);

    return buf.toString();
    }


  /**
   * Get the list of copyrights associated with the product and it's components
   * as a String of Copyrights.
   *
   * @return a newline separated list of Copyright.toString() entries
   */
  public String getCopyrights()
    {
    if (!hasCopyrights())
      return "";

    StringBuffer buf = new StringBuffer();

    if (productCopyright != null)
      buf.append(productCopyright);

    Iterator i = componentCopyright.iterator();

    while (i.hasNext())
      {
      Copyright c = (Copyright) i.next();

      if (buf.length() > 0)
        buf.append("\n");

      buf.append(c);
      }

    return buf.toString();
    }



  public boolean hasCopyright(String name)
    {
    try
      {
      return getCopyright(name) != null;
      }
    catch (Throwable t)
      {
      return false;
      }
    }

  /**
   * Get the copyright line for the component with the specified <B>name</B>.
   * The string <B>name</B> may be null for the product, a component name, or a
   * library name.
   *
   * @param   name the name of the component or library to find the
   * copyright for, or null for the product.
   * @return  A copyright string for the specified component, library, or product.
   * @throws  IllegalArgumentException The string <B>name</B> could not be found
   * in the VersionManager's name collection
   */
  public String getCopyright(String name)
    {
    if (name == null)
      {
      if (productCopyright == null)
        throw new IllegalArgumentException("No product copyright defined");

      return productCopyright.toString();
      }

    // Components are searched before libraries. The product is found only through a null name, not
    // by its name.
    Iterator i = componentCopyright.iterator();

    while (i.hasNext())
      {
      Copyright cp = (Copyright) i.next();

      if (name.equals(cp.work))
        return cp.toString();
      }

    Library lib = libByName.get(name);

    if (lib != null) // Has no "work"
      return lib.copyright;

    throw new IllegalArgumentException("Unknown component '"+name+"'");
    }

  public boolean hasInfoURL(String name)
    {
    try
      {
      return getInfoURL(name) != null;
      }
    catch (Throwable t)
      {
      return false;
      }
    }

  public String getInfoURL(String name)
    {
    Library lib = libByName.get(name);

    if (lib == null)
      throw new IllegalArgumentException("Unknown library '"+name+"'");

    return lib.URL;
    }

  /**
   * Get the object versions and copyright information as a human readable
   * string.
   *
   * @return a string representing the version and copyright information
   */
  public String toString()
    {
    if (!hasVersions())
      return "";
    else if (!hasCopyrights())
      return getVersions();
    else
      return getVersions()+"\n\n"+getCopyrights();
    }

  /**
   * Query major, minor, patch revision information.
   *
   * @param version String representation of component version value to test
   * @return true if the product's version number is newer than the specified
   * version.  False if it is not, or if no product is registered.
   */
  public boolean isNewerThan(String version)
    {
    if (productVer == null)
      return false; // It will never be newer than Nothing...

    return productVer.isNewerThan(version);
    }

  public String getProductName()
    {
    // This requires a registered product; otherwise productVer is null and a NullPointerException
    // is thrown. The same holds for getProductVer and the version-number getters.
    return productVer.name;
    }


  /**
   * Get the version value of the product from the actual resources.
   *
   * @return a string representing the major.minor.patch version of the
   * product, followed by the build if there is one.
   */
  public String getProductVer()
    {
    if (productBuild != null)
      return productVer.getVersionString()+'.'+productBuild;

    return productVer.getVersionString();
    }


  /**
   * Get the build value of the product from the actual resources.
   *
   * @return a string representing the build level of the product.
   */
  public String getProductBuild()
    {
    return productBuild;
    }

  public int getProductMajorVersion()
    {
    return productVer.version[PRODUCT_MAJOR];
    }

  public int getProductMinorVersion()
    {
    return productVer.version[PRODUCT_MINOR];
    }

  public int getProductPatchVersion()
    {
    return productVer.version[PRODUCT_PATCH];
    }

  public Iterator componentIterator()
    {
    return componentVer.keySet().iterator();
    }

  public Iterator libraryIterator()
    {
    return libByName.keySet().iterator();
    }

  public String getVersionString(String name)
    {
    if (name == null)
      {
      if (productVer == null)
        throw new IllegalArgumentException("No product version defined");

      return productVer.getVersionString();
      }

    Version ver = componentVer.get(name);

    if (ver != null)
      return ver.getVersionString();

    Library lib = libByName.get(name);

    if (lib != null)
      return lib.version;

    // The product name is checked last, so a component or library with the same name shadows it.
    if (productVer != null && name.equals(productVer.name))
      return productVer.getVersionString();

    throw new IllegalArgumentException("Unknown component '"+name+"'");
    }


  /**
   * Find the "Version" resource bundle for the passed object.
   * The object may be a <UL>
   * <LI><B>ResourceBundle</B> instance, which is returned as is, or
   * <LI><B>String</B> package name, or
   * <LI><B>Class</B> or <B>Object</B> from which the package and class may be found.
   * </UL>
   * Enclosing packages are searched until a bundle containing <B>key</B> is found.
   *
   * @param obj instance of a ResourceBundle, class, package, or service to
   * recover localized string information from.
   */
  private ResourceBundle getResourceFor(Object obj, String key)
    {
    String nm  = null;
    // obj must not be null, since getClass runs before any type check.
    Class  cls = obj.getClass();

    // A bundle passed in is returned without checking that it holds key.
    if (obj instanceof ResourceBundle)
      return (ResourceBundle)obj;

    // A String is taken as the package name itself. A Class or any other object is reduced to its
    // package by cutting the last name segment.
    if (obj instanceof String)
      nm = (String)obj;
    else if (obj instanceof Class)
      cls = (Class)obj;

    if (nm == null)
      {  // Cut the last component
      nm = cls.getName();

      int dot = nm.lastIndexOf('.');

      if (dot < 0) //If it is in the default package, don't load it
        return null;

      nm = nm.substring(0, dot);
      }

    int idx = 0;

    // The loop stops once no dot remains past index 0, so a single-segment package is never
    // searched. Starting from "com.dormelio.util", only the com.dormelio.util and com.dormelio
    // bundles are tried.
    while (nm.indexOf('.') > 0)
      {
      ResourceBundle rsrc = Resource.getResourceFor(nm, "Version", cls);

      if (rsrc != null)
        {
        // With a null key, the first bundle found is used.
        if (key == null)
          return rsrc;
        else
          {
          if (getBundleString(rsrc, key) != null)
            return rsrc;
          }
        }

      // Cut the last part and retry
      idx = nm.lastIndexOf('.');
      nm = nm.substring(0, idx);
      }

    return null;
    }

  /**
   * deps is a comma-separated list of fully qualified class names, each trimmed. A name without a
   * package is skipped.
   */
  private void parseDependencies(String deps)
    {
    if (UtilDebug.VERSION.show())
      LogSupport.message(this, "parseDependencies", "Got dependencies: "+deps);

    StringTokenizer parser = new StringTokenizer(deps, ",");

    while (parser.hasMoreTokens())
      {
      String libClass = parser.nextToken().trim();

      int    dot      = libClass.lastIndexOf('.');
      Class  cls      = null;

      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "parseDependencies", "  parsing "+libClass);

      if (dot < 0) //If it is in the default package, don't load it
        continue;

      String pkg = libClass.substring(0, dot);

      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "parseDependencies", "    lib="+pkg);

      // Skipping a known package avoids duplicates and ends dependency cycles, because each
      // package is put into libByPkg before its own dependencies are parsed.
      if (libByPkg.containsKey(pkg))
        continue;

      try
        {
        // Class.forName confirms the class is present and initializes it. A class that cannot be
        // loaded is skipped and logged only when version debugging is on.
        cls = Class.forName(libClass);
        }
      catch (Throwable t)
        {
        if (UtilDebug.VERSION.show())
          LogSupport.message(this, "parseDependencies", Debug.getStackTrace(t));
        continue;
        }

      ResourceBundle rsrc = getResourceFor(cls, "Library.name");
      String         prefix = "";
      // If the class's own package chain has no Library.name, this class's package chain is
      // searched for keys prefixed with the full dependency class name. That prefix is then used
      // for every Library key read below.
      if (rsrc == null)
        {
        // Fall back to library info keyed by class name in our own bundles
        rsrc = getResourceFor(getClass(), libClass+".Library.name");
        if (rsrc == null)
          {
          String packagePath = getClass().getPackage().getName();
          if (UtilDebug.VERSION.show())
            LogSupport.message(this, "Library Search - no library info: ", packagePath+libClass+".Library.name");
          continue;
          }
        prefix = libClass + ".";
        }

      String name   = getBundleString(rsrc, prefix+"Library.name");
      String ver    = getBundleString(rsrc, prefix+"Library.version");
      String rights = getBundleString(rsrc, prefix+"Library.copyright");
      String url    = getBundleString(rsrc, prefix+"Library.url");
      String libDeps = getBundleString(rsrc, prefix+"Library.dependencies");

      Library library = new Library(name, ver, rights, url);

      if (UtilDebug.VERSION.show())
        LogSupport.message(this, "parseDependencies", "    info="+library+" "+rights);

      libByPkg.put(pkg, library);
      libByName.put(name, library);

      if (libDeps != null)
        parseDependencies(libDeps);
      }
    }



  private String getBundleString(ResourceBundle rsrc, String key)
    {
    try
      {
      // A missing key gives null. A value that is not a String still throws ClassCastException
      // from ResourceBundle.getString.
      return rsrc.getString(key);
      }
    catch (MissingResourceException ex)
      {
      return null;
      }
    }

  /**
   * Test if the passed value is null or an empty string.
   *
   * @param   value   String to check for null and/or emptiness
   * @return  true if the value is null or empty after trimming, false if the
   * value is not null or empty.
   */
  private boolean isEmpty(String value)
    {
    // Whitespace-only values count as empty.
    return (value == null || value.trim().length() == 0);
    }

  }
