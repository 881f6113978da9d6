package com.dormelio.platform;

import com.dormelio.util.I18n;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This is a function-less version of PlatformAPI, useful as a baseclass, but
 * also as a default version if an implementation for a particular platform
 * does not exist.
 */
public class GenericPlatform implements PlatformAPI
{
   /**
    * The extension to MIME type hashmap.
    */
   private static HashMap ExtToMime = new HashMap();

   /**
    * The MIME type to extension hashmap that is the inverse of the first.
    */
   private static HashMap MimeToExt = new HashMap();


   /**
    * The Java Runtime object.
    */
   private Runtime runtime = Runtime.getRuntime();
   /**
    * Internationalization support.
    */
   protected final I18n i18n = I18n.create(this, false);
   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* Internal platform and architecture information.                        */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * The internal index of this platform (0 when unknown).
    */
   protected int platform = 0;
   /**
    * The specific operating system (0 when unknown).
    */
   protected int opSystem = 0;
   /**
    * The major version number of the operating system.
    */
   protected int version = 0;
   /**
    * The minor release number of the operating system.
    */
   protected int release = 0;
   /**
    * The bugfix number of the operating system.
    */
   protected int bugfix = 0;
   /**
    * Flag indicating whether the bugfix value was parsed from the Java
    * property.
    */
   protected boolean hasBugFix = false;
   /**
    * A patch level to add to the end of the version number string.
    */
   protected String patchLevel = null;
   /**
    * The architecture index for the platform (0 when unknown).
    */
   protected int arch = 0;
   /**
    * The byte ordering (0 when unknown).
    */
   protected int byteOrder = 0;
   /**
    * Flag indicating that 64-bit addressing is supported.
    */
   protected boolean addressable64 = false;
   /**
    * Configuration details for this platform.
    */
   protected String details = "";
   /**
    * The currently active application utility class.
    */
   protected PlatformApp application = null;


   /**
    * Adds a MIME type to the MIME extension mapping.
    */
   private static void extMap( String extension, String mimeType)
   {
      // Both maps are written only from the static initializer below, so after class loading they
      // are only read. Keys are stored in lower case, which lookups rely on.
      ExtToMime.put(extension, mimeType);
      MimeToExt.put(mimeType, extension);
   }


   // This is the extension-only MIME type mappings.
   static
   {
      // Order matters because later calls overwrite earlier ones in both maps. For an extension
      // listed twice, the last MIME type wins: "asx", "asf" and "rm" end up as
      // "video/x-ms-asf-plugin", "video/x-ms-asf-plugin" and "audio/x-pn-realaudio". For a MIME
      // type listed several times, the last extension wins: "image/jpeg" gives "jpg", "video/mpeg"
      // gives "mpg", "audio/mpeg" gives "mp3", "image/tiff" gives "tiff",
      // "application/vnd.sun.xml.impress" gives "sxi" and "application/x-ms-powerpoint" gives
      // "pptx".
      extMap("apf", "image/apf");
      extMap("asf", "video/x-ms-asf");
      extMap("asx", "video/x-ms-asf");
      extMap("asx", "video/x-ms-asf-plugin");
      extMap("asf", "video/x-ms-asf-plugin");
      extMap("avi", "video/x-msvideo");
      extMap("bmp", "image/bmp");
      extMap("cur", "image/cur");
      extMap("gif", "image/gif");
      extMap("ico", "image/ico");
      extMap("jpeg", "image/jpeg");
      extMap("jpg", "image/jpeg");
      extMap("jpg2", "image/jpeg2000");
      extMap("jp2", "image/jpeg2000");
      extMap("mov", "video/quicktime");
      extMap("m4a", "audio/x-m4a"); // AAC
      extMap("m4b", "audio/x-m4b"); // Audiobook
      extMap("m4v", "video/x-m4v");
      extMap("mpe", "video/mpeg");
      extMap("mpeg", "video/mpeg");
      extMap("mpega", "audio/mpeg");
      extMap("mpg", "video/mpeg");
      extMap("mpga", "audio/mpeg");
      extMap("mp2", "audio/mpeg");
      extMap("mp3", "audio/mpeg");
      extMap("mp4", "video/mp4");
      extMap("odp", "application/vnd.sun.xml.impress"); // OpenOffice.org
      extMap("pcx", "image/pcx");
      extMap("pct", "image/pict");
      extMap("pbm", "image/x-portable-bitmap");
      extMap("pgm", "image/x-portable-graymap");
      extMap("pnm", "image/x-portable-anymap");
      extMap("ppm", "image/x-portable-pixmap");
      extMap("pict", "image/pict");
      extMap("png", "image/png");
      extMap("psd", "image/psd"); // Adobe Photoshop
      extMap("qt", "video/quicktime");
      extMap("ra", "audio/x-realaudio");
      extMap("ram", "audio/x-pn-realaudio");
      extMap("rm", "application/vnd.rn-realmedia"); // RealMedia
      extMap("rm", "audio/x-pn-realaudio");
      extMap("rpm", "audio/x-pn-realaudio-plugin");
      extMap("swf", "application/x-shockwave-flash");
      extMap("tga", "image/targa");
      extMap("tif", "image/tiff");
      extMap("tiff", "image/tiff");
      extMap("ppt", "application/x-ms-powerpoint"); // Microsoft PowerPoint
      extMap("ppts", "application/x-ms-powerpoint"); // Microsoft PowerPoint Show
      extMap("pptx", "application/x-ms-powerpoint"); // Microsoft PowerPoint XML
      extMap("sxi", "application/vnd.sun.xml.impress"); // OpenOffice.org
      extMap("wav", "audio/x-wav");
      extMap("wbmp", "image/vnd.wap.wbmp");
      extMap("wma", "audio/x-ms-wma");
      extMap("wmv", "video/x-ms-wmv");
   }


   /**
    * Creates a generic platform object for case where no true platform object
    * can be found.
    */
   public GenericPlatform()
   {
      String info = System.getProperty("os.version");

      // Do some default parse of the OS version parameter.
      if (info != null)
      {
         // Any of these delimiters splits the version. "2.6.32-5-amd64" yields version 2, release
         // 6, bugfix 32. "5.10" yields version 5, release 10 and no bugfix. A token that is not
         // numeric still uses up its position and leaves that field at 0.
         StringTokenizer parser = new StringTokenizer(info, ".-_,: ");

         if (parser.hasMoreTokens())
         {
            String val = parser.nextToken();

            try
            {
               version = Integer.parseInt(val);
            }
            catch (NumberFormatException ex)
            {
               version = 0;
            }
         }

         if (parser.hasMoreTokens())
         {
            String val = parser.nextToken();

            try
            {
               release = Integer.parseInt(val);
            }
            catch (NumberFormatException ex)
            {
               release = 0;
            }
         }

         if (parser.hasMoreTokens())
         {
            String val = parser.nextToken();

            try
            {
               bugfix = Integer.parseInt(val);
               // Set only when a third numeric token exists. getVersionString prints the bugfix
               // only in that case.
               hasBugFix = true;
            }
            catch (NumberFormatException ex)
            {
               bugfix = 0;
            }
         }
      }

      String level = System.getProperty("sun.os.patch.level");

      // An empty value or "unknown" counts as having no patch level, so getPatch stays null.
      if ((level != null) && (!"".equals(level)) && (
         !"unknown".equalsIgnoreCase(level)))
      {
         patchLevel = level;

         // The bugfix is taken from the patch text only when os.version gave none. For example,
         // "Service Pack 3" yields bugfix 3 from the first numeric token. hasBugFix stays false,
         // so the version string shows the patch text rather than a third number.
         if ((!hasBugFix) && (bugfix == 0))
         {
            StringTokenizer patchParser = new StringTokenizer(level);

            while (patchParser.hasMoreTokens())
            {
               String val = patchParser.nextToken();

               try
               {
                  // Non-numeric words such as "Service" fail here and the loop moves on to the
                  // next token. Only the first number is used.
                  int levelVal = Integer.parseInt(val);

                  bugfix = levelVal;
                  break;
               }
               catch (Throwable t)
               {
                  // Do nothing, look for the next token.
               }
            }
         }
      }

      info = System.getProperty("os.name");

      if (info.equalsIgnoreCase("SunOS"))
      {
         platform = Platform.PLATFORM_UNIX;

         // SunOS releases below 5 keep platform UNIX but leave opSystem at 0 (unknown).
         if (version >= 5)
         {
            opSystem = Platform.OS_SOLARIS;
         }
      }
      else if (info.equalsIgnoreCase("Linux"))
      {
         platform = Platform.PLATFORM_UNIX;
         opSystem = Platform.OS_LINUX;
      }

      // Lower-casing with Locale.ENGLISH keeps the comparisons independent of the default locale.
      info = System.getProperty("os.arch").toLowerCase(Locale.ENGLISH);

      if (info != null)
      {
         if (info.equalsIgnoreCase("x86") || info.equalsIgnoreCase("i386")
            || info.equalsIgnoreCase("i586") || info.equalsIgnoreCase("i686")
            || info.equalsIgnoreCase("x86_64") || info.equalsIgnoreCase("amd64"))
         {
            arch = Platform.ARCH_INTELx86;
         }
         else if (info.equalsIgnoreCase("ppc") || info.equalsIgnoreCase("ppc64")
            || info.equalsIgnoreCase("powerpc"))
         {
            arch = Platform.ARCH_POWERPC;
         }
         else if (info.startsWith("sparc"))
         {
            arch = Platform.ARCH_SPARC;
         }

         // These architecture names imply 64-bit addressing outright. Other architectures fall
         // back to the JVM data model property.
         if (info.equalsIgnoreCase("x86_64") || info.equalsIgnoreCase("amd64")
            || info.equalsIgnoreCase("ppc64"))
         {
            addressable64 = true;
         }
         else
         {
            // Check the architecture data model, if present.
            String archModel = System.getProperty("sun.arch.data.model");

            if ((archModel != null) && ("64".equals(archModel)))
            {
               addressable64 = true;
            }
         }
      }

      // Determine the byte ordering of the system.
      info = System.getProperty("sun.cpu.endian");

      // The explicit endian property takes precedence. Without it, the byte order is inferred from
      // the architecture detected above, so this step must follow the arch detection. Unrecognised
      // cases give 0.
      if (info == null)
      {
         // Without the property, guess from the architecture.
         if (arch == Platform.ARCH_INTELx86)
         {
            byteOrder = Platform.LITTLE_ENDIAN;
         }
         else if ((arch == Platform.ARCH_POWERPC) || (arch == Platform.ARCH_SPARC))
         {
            byteOrder = Platform.BIG_ENDIAN;
         }
         else
         {
            byteOrder = 0;
         }
      }
      else
      {
         info = info.toLowerCase(Locale.ENGLISH);

         if ("little".equals(info))
         {
            byteOrder = Platform.LITTLE_ENDIAN;
         }
         else if ("big".equals(info))
         {
            byteOrder = Platform.BIG_ENDIAN;
         }
         else
         {
            byteOrder = 0;
         }
      }

      // Logs the raw system properties, not the parsed values, so a parse result can be checked
      // against its input.
      if (PlatformDebug.GENERAL.show())
      {
         LogSupport.message(this, "<init>", "Initialized Platform data for os=" + System.getProperty("os.name")
            + " version=" + System.getProperty("os.version") + " patch=" + System.getProperty("sun.os.patch.level")
            + " arch=" +
            System.getProperty("os.arch") + " byteOrder=" + System.getProperty("sun.cpu.endian"));
      }
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* Information about the platform and the architecture.                   */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * Get a text code for specifying the class of the platform.
    *
    * @return String the platform text code
    */
   public String getDeviceCode()
   {
      // Two-letter codes, with UNIX reported as "DL". Any platform index not listed, including 0,
      // gives "D?".
      switch (getPlatform())
      {
         case Platform.PLATFORM_WINDOWS:
            return "DW";

         case Platform.PLATFORM_MACINTOSH:
            return "DM";

         case Platform.PLATFORM_UNIX:
            return "DL";

         default:
            return "D?";
      }
   }


   /**
    * Gets the platform type.
    */
   public int getPlatform()
   {
      return platform;
   }


   /**
    * Returns the platform's operating system.
    */
   public int getOS()
   {
      return opSystem;
   }


   /**
    * Returns the platform's underlying architecture.
    */
   public int getArch()
   {
      return arch;
   }


   /**
    * Returns the byte ordering of this platform.
    */
   public int getByteOrder()
   {
      return byteOrder;
   }


   /**
    * Returns the name of this platform.
    */
   public String getPlatformName()
   {
      return getPlatformName(getPlatform());
   }


   /**
    * Gets the name of the architecture installed on this machine.
    */
   public String getArchName()
   {
      return getArchName(getArch());
   }


   /**
    * Returns the name of the operating system.
    */
   public String getOSName()
   {
      return getOSName(getOS());
   }


   /**
    * Returns a flag indicating whether 64-bit addressing is supported on this
    * platform.
    */
   public boolean is64BitAddressable()
   {
      return addressable64;
   }


   /**
    * Get the major version number of the operating system.
    */
   public int getVersion()
   {
      return version;
   }


   /**
    * Get the release number of the operating system.
    */
   public int getRelease()
   {
      return release;
   }


   /**
    * Get the bugfix number of the operating system.
    */
   public int getBugfix()
   {
      return bugfix;
   }


   /**
    * Returns the patch level of the operating system if any.
    */
   public String getPatch()
   {
      return patchLevel;
   }


   /**
    * Returns a string version of the operating system's version, including
    * bugfix and patch levels.
    */
   public String getVersionString()
   {
      // Version 2, release 6, bugfix 32 with no patch gives "2.6.32". Version 5, release 1, no
      // parsed bugfix and patch "Service Pack 3" gives "5.1 Service Pack 3". The release is always
      // printed, even when it is 0.
      String result = version + "." + release;

      if (hasBugFix)
      {
         result += "." + bugfix;
      }

      if (patchLevel != null)
      {
         result += " " + patchLevel;
      }

      return result;
   }


   /**
    * Get the description of this configuration.
    */
   public String getInfo()
   {
      StringBuffer result = new StringBuffer(64);
      // Goes through the getters rather than the fields, so overridden getters decide the output.
      // The local arch hides the field of the same name.
      int os = getOS();
      int arch = getArch();

      result.append(getOSName(os));

      // Unknown OS: show the raw name as well.
      if (os == 0)
      {
         result.append(" (" + System.getProperty("os.name", "N/A") + ")");
      }

      result.append(" " + getVersionString());
      result.append(" " + getArchName(arch));

      // Unknown architecture: show the raw name as well.
      if (arch == 0)
      {
         result.append(" (" + System.getProperty("os.arch", "N/A") + ")");
      }

      if (is64BitAddressable())
      {
         result.append(" 64-bit");
      }

      return result.toString();
   }


   /**
    * Returns a platform-specific description of the system; empty by default.
    */
   public String getDetailedInfo()
   {
      return details;
   }


   /**
    * Gets information about the Java environment within which this
    * process is running.
    */
   public String getJavaInfo()
   {
      StringBuffer result = new StringBuffer(64);

      result.append("Java " + System.getProperty("java.version", "???"));

      if (is64BitAddressable())
      {
         result.append(" 64-bit");
      }

      String vendor = System.getProperty("java.vendor");

      if (vendor != null)
      {
         result.append(" " + vendor);
      }

      String jre = System.getProperty("java.runtime.version");

      if (jre != null)
      {
         result.append(" JRE=" + jre);
      }

      String jvm = System.getProperty("java.vm.version");

      if (jvm != null)
      {
         result.append(" JVM=" + jvm);
      }

      String jc = System.getProperty("java.compiler");

      if (jc != null)
      {
         result.append(" JITC=" + jc);
      }

      String jws = System.getProperty("javawebstart.version");

      if (jws != null)
      {
         result.append(" JWS=" + jws);
      }

      return result.toString();
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* Collecting information about the CPUs of this system.                  */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * Gets the number of CPUs on this system.  If this information is not
    * available, then a -1 is returned.
    */
   public int getCPUCount()
   {
      try
      {
         // Any failure is reported as -1 rather than thrown.
         return Runtime.getRuntime().availableProcessors();
      }
      catch (Throwable t)
      {
      }

      return -1;
   }


   /**
    * Gets the frequency (in Hz) of the indexed CPU.  If this information is
    * not available then -1 is returned.
    */
   public long getCPUFrequency(int index)
   {
      // Always -1 here, meaning the frequency is not available.
      return -1;
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* Application tracking methods.                                          */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * Records the currently active application utility class.
    */
   public void setApplication(PlatformApp app)
   {
      application = app;
   }


   /**
    * We assume that the application has initialized itself, so this method
    * does nothing.
    */
   public void applicationInit()
   {
      // Generally do nothing.
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* For working with filenames, extensions, and paths.                     */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * Finds the MIME type associated with a filename.
    */
   public String getMimeType(File f)
   {
      // Directories are rejected with a RuntimeException. Otherwise only the name is used, so the
      // file need not exist and its content is not examined.
      if (f.isDirectory())
      {
         throw new RuntimeException("Attempted to use directory " + f +
            " as a file.");
      }

      return getMimeTypeInternal(f.getName());
   }


   /**
    * Finds the MIME type associated with a target name.
    */
   public String getMimeType(String name)
   {
      return getMimeTypeInternal(name);
   }


   /**
    * Given the MIME string, return the file suffix that goes with it.
    * The '.' should not be included in the return value.
    */
   public String getSuffix(String mime)
   {
      return getExtensionFromMimeInternal(mime);
   }


   /**
    * Gets the default directory for file operations.
    */
   public File getDefaultDir()
   {
      File f = null;
      // Falls back from user.home to user.dir and then to "/". Because the last fallback is a
      // non-null default, home is always set here.
      String home = System.getProperty("user.home", System.getProperty(
         "user.dir", "/"));

      if (home != null)
      {
         f = new File(home);
      }

      return f;
   }


   /**
    * Gets a temporary directory for use by file operations.  If no system temp
    * directory is configured, a fallback directory is created.
    */
   public File getTempDir()
   {
      String prop = System.getProperty("java.io.tmpdir");

      // The configured temp directory is returned as is, without creating it. The fallbacks below
      // are created if absent.
      if (prop != null)
      {
         return new File(prop);
      }

      // Fallback order is ~/.tmpdir when user.home is set, otherwise /tmp.
      prop = System.getProperty("user.home");

      if (prop != null)
      {
         File f = new File(prop, ".tmpdir");

         f.mkdirs();

         return f;
      }
      else
      {
         File f = new File("/tmp");

         f.mkdirs();

         return f;
      }
   }


   /**
    * Gets a directory where any preferences files for this application should be
    * stored.
    */
   public File getPreferencesDir()
   {
      // Returns null when user.home is not set, so callers must handle null.
      String prop = System.getProperty("user.home");

      if (prop != null)
      {
         return new File(prop);
      }

      return null;
   }


   /**
    * Gets the root of any relative pathnames used for logging.
    */
   public File getLogRelPathRoot()
   {
      File f = null;
      // Uses the same fallback chain as getDefaultDir.
      String home = System.getProperty("user.home", System.getProperty(
         "user.dir", "/"));

      if (home != null)
      {
         f = new File(home);
      }

      return f;
   }


   /**
    * Creates a native path given a Java File object.
    */
   public String getNativePath(File path)
   {
      // A null argument is rejected with IllegalArgumentException rather than yielding a null
      // path.
      if (path == null)
      {
         throw new IllegalArgumentException("Cannot make native path from null File object.");
      }

      return path.toString();
   }


   /**
    * Creates a native path from a Java String object.
    */
   public String getNativePath(String path)
   {
      if (path == null)
      {
         throw new IllegalArgumentException("Cannot make native path from null String object.");
      }

      return path;
   }


   /**
    * Returns the input string with all unsupported characters converted to
    * other supported characters.
    */
   public String cleanFilename(String filename, boolean visible)
   {
      // Returned unchanged, and visible is ignored. The generic platform applies no character
      // rules.
      return filename;
   }


   /**
    * Returns the input string with all platform-specific
    * unsupported characters removed.
    */
   public String filterFilename(String filename)
   {
      return filename;
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* Methods useful for memory information.                                 */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * This methods returns information about the memory used by the JVM at the
    * time of the call.
    */
   public String getMemoryStatus()
   {
      long totalMem = runtime.totalMemory();
      long freeMem = runtime.freeMemory();
      // Heap in use is total minus free. percent is a fraction from 0 to 1, not a value out of
      // 100. With a 64 MB total and 16 MB free, used is 48 MB and percent is 0.75. Both readings
      // are a snapshot and can change between calls.
      long usedMem = totalMem - freeMem;
      double percent = (double)usedMem / totalMem;
      return i18n.getString(StringsProperties.GENERICPLATFORM_MEMORYDISPLAY,
         new Double(percent), new Long(usedMem), new Long(totalMem));
   }


   /**
    * Return an expanded status string, that includes the the base value
    * returned by getMemoryStatus(), but also includes the maximum memory,
    * plus information about the size of the target heap size.
    */
   public String getExtendedMemoryStatus()
   {
      // This property is read as given, and "unknown" is used when it is absent.
      String heapsize = System.getProperty("jnlpx.heapsize");

      if (heapsize == null)
      {
         heapsize = "unknown";
      }

      Number max = null;

      // Try to get the max memory using reflection, falling back to -1 if
      // it cannot be obtained.
      try
      {
         // maxMemory is looked up by reflection, and any failure gives -1. max is typed as Number
         // so that both the returned Long and the Integer fallback fit.
         Method getMax = runtime.getClass().getMethod("maxMemory");

         max = (Number)getMax.invoke(runtime);
      }
      catch (Throwable ignored)
      {
         max = new Integer(-1);
      }

      return i18n.getString(StringsProperties.GENERICPLATFORM_EXTENDEDMEMORYDISPLAY,
         getMemoryStatus(), max, heapsize);
   }


   /*------------------------------------------------------------------------*/
   /*                                                                        */
   /* For locating an interface to external applications.                    */
   /*                                                                        */
   /*------------------------------------------------------------------------*/
   /**
    * Looks for an application associated with the MIME type.
    */
   public File findAppByMIME(String mimeType)
   {
      return null;
   }


   /**
    * Looks for an application associated with the document filename
    * extension.
    */
   public File findAppByExtension(String extension)
   {
      return null;
   }


   /**
    * Looks for an application represented by the string.
    */
   public File findAppByReference(String appRef)
   {
      // The reference is taken as a literal path, and a relative path resolves against the working
      // directory. Returns null when nothing exists there.
      File app = new File(appRef);

      return app.exists() ? app : null;
   }


   /**
    * Launches a specific application.
    */
   public boolean launchApp(File app)
   {
      // Always false, because the generic platform cannot launch applications. Callers must treat
      // false as "not done".
      return false;
   }


   /**
    * Launches an application to open a given document.
    */
   public boolean launchApp(File app, File document)
   {
      return false;
   }


   /**
    * Uses the default platform handler for the document (or directory) to open
    * it.
    */
   public boolean openFile(File file)
   {
      // Always false, because no default handler is available here.
      return false;
   }


   /**
    * Does a hashmap-based lookup to find the MIME type -- this can be overriden
    * on some platforms.
    */
   String getMimeTypeInternal(String name)
   {
      // Matching ignores case, so "PHOTO.JPG" gives "image/jpeg". A missing or unlisted extension
      // gives "application/octet-stream", so this method never returns null.
      String ext = FileSysUtils.getExtensionString(name);
      String mime = null;

      if (ext != null)
      {
         ext = ext.toLowerCase(Locale.ENGLISH);
         mime = (String)ExtToMime.get(ext);

         if (mime != null)
         {
            return mime;
         }
      }

      // Unknown content is mapped to application/octet-stream.
      return "application/octet-stream";
   }


   /**
    * Maps a MIME type to a filename extension.
    */
   String getExtensionFromMimeInternal(String mime)
   {
      // mime must not be null. An unknown type gives an empty string, not null.
      mime = mime.toLowerCase(Locale.ENGLISH);

      String ext = (String)MimeToExt.get(mime);

      if (ext != null)
      {
         return ext;
      }
      else
      {
         return "";
      }
   }


   /**
    * Get the time, in milliseconds, relative to the epoch.
    */
   public long currentTimeMillis()
   {
      return System.currentTimeMillis();
   }


   /**
    * Returns the descriptive name for a particular platform index.
    */
   protected String getPlatformName(int plat)
   {
      String result = null;

      switch (plat)
      {
         case Platform.PLATFORM_WINDOWS:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WINPLATFORMNAME);
            break;

         case Platform.PLATFORM_MACINTOSH:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_MACPLATFORMNAME);
            break;

         case Platform.PLATFORM_UNIX:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_UNIXPLATFORMNAME);
            break;

         default:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICPLATFORMNAME);
            break;
      }

      return result;
   }


   /**
    * Returns the descriptive name for an architecture.
    */
   protected String getArchName(int arch)
   {
      String result = null;

      switch (arch)
      {
         case Platform.ARCH_INTELx86:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_X86ARCHNAME);
            break;

         case Platform.ARCH_POWERPC:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_PPCARCHNAME);
            break;

         case Platform.ARCH_SPARC:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_SPARCARCHNAME);
            break;

         default:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICARCHNAME);
            break;
      }

      return result;
   }


   /**
    * Returns the descriptive name for an operating system.
    */
   protected String getOSName(int os)
   {
      String result = null;

      switch (os)
      {
         case Platform.OS_MAC_OS_X:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_MACXOS);
            break;

         case Platform.OS_SOLARIS:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_SOLARISOS);
            break;

         case Platform.OS_LINUX:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_LINUXOS);
            break;

         case Platform.OS_WINDOWS_95:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN95OS);
            break;

         case Platform.OS_WINDOWS_98:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN98OS);
            break;

         case Platform.OS_WINDOWS_ME:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WINMEOS);
            break;

         case Platform.OS_WINDOWS_NT:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WINNTOS);
            break;

         case Platform.OS_WINDOWS_2K:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN2KOS);
            break;

         case Platform.OS_WINDOWS_XP:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WINXPOS);
            break;

         case Platform.OS_WINDOWS_VISTA:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WINVISTAOS);
            break;

         case Platform.OS_WINDOWS_7:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN7OS);
            break;

         default:
            result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICOS);
            break;
      }

      return result;
   }


   /**
    * Returns Platform.TRUE when a screen reader is to be assumed, otherwise Platform.UNKNOWN.
    */
   public int usingScreenReader()
   {
      // Returns TRUE only when the debug flag forces it. Otherwise it returns UNKNOWN rather than
      // FALSE, because no detection is done here.
      if (PlatformDebug.PRETEND_USING_SCREEN_READER.isEnabled())
         return Platform.TRUE;
      return Platform.UNKNOWN;
   }
}
