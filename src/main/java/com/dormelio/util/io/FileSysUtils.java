package com.dormelio.util.io;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * Filesystem utility constants and methods.
 *
 */
public class FileSysUtils
{
   /** File filter which accepts only directories. */
   public static final FileFilter DIR_FILTER = new DirectoryFilter();
   /** The character separating a filename from its file extension. */
   public static final char extensionSeparator = '.';

   private static class DirectoryFilter implements FileFilter
   {
      public boolean accept(File f)
      {
         return f.isDirectory();
      }
   }

   /**
    * Evaluated once when the class loads.
    */
   private static final boolean IS_MAC =
      Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;
   private static final boolean IS_WIN =
      Platform.getPlatform() == Platform.PLATFORM_WINDOWS;

   /*
    * On the Mac, use the file chooser's FileView to determine whether a
    * file can be traversed.
    */
   private static final boolean USE_CHOOSER_TRAVERSE = IS_MAC;

   /*
    * Windows JVMs from 1.6.0_02 up to (not including) 1.6.0_06 have an
    * "isDirectory" bug which may surface as an InterruptedException.
    */
   private static final boolean HAS_IS_DIRECTORY_BUG =
      IS_WIN && Platform.checkJavaVersion("1.6.0_02+") &&
         !Platform.checkJavaVersion("1.6.0_06+");

   private static volatile FileSystemView fileSystemView = null;
   private static volatile boolean fileSystemViewFailed = false;
   private static volatile FileView fileView = null;
   private static volatile boolean fileViewFailed = false;

   private static TreeDeleteHook treeDeleteHook = null;

   /** Determines if the specified file is "traversable" (possible to navigate
    *  into). <p>
    *  <b>Note:</b> This uses the platform's file views where available, so
    *  its result may differ from that of File::isDirectory(), which is only
    *  used as a fallback.
    *
    * @param dir  the "directory" which is being checked.
    * @return  <code>true</code> if the file is a "traversable" directory (folder).
    */
   public static boolean isTraversableDirectory(File dir)
   {
      if (dir == null) {
         return false;
      }

      // The order is the Mac chooser FileView, then FileSystemView, then File.isDirectory. A throw
      // in any stage falls through to the next one.
      if (USE_CHOOSER_TRAVERSE) {
         loadFileView();
         // The volatile field is read once into a local, so the null check and the call use the
         // same instance.
         FileView localFileView = fileView;
         if (localFileView != null) {
            try {
               // Use true traverse check
               return localFileView.isTraversable(dir);
            } catch (Throwable t) {
                LogSupport.exception(FileSysUtils.class, "isTraversableDirectory",
                      t, true, "Checking FileView.isTraversable for "+dir);
            }
         }
      }

      loadFileSystemView();
      FileSystemView localFileView = fileSystemView;
      if (localFileView != null) {
         try {
            return localFileView.isTraversable(dir);
         } catch (Throwable t) {
            // On JVMs flagged with the isDirectory bug, an InterruptedException anywhere in the
            // cause chain is dropped silently. Every other failure is logged before falling
            // through to the next check.
            if (!HAS_IS_DIRECTORY_BUG || !isInterruptedException(t)) {
               LogSupport.exception(FileSysUtils.class, "isTraversableDirectory",
                     t, true, "Checking FileSystemView.isTraversable for "+dir);
            }
         }
      }

      // Fall back on File::isDirectory if nothing else available
      try {
         return dir.isDirectory();
      } catch (Throwable t) {
         if (!HAS_IS_DIRECTORY_BUG || !isInterruptedException(t)) {
            LogSupport.exception(FileSysUtils.class, "isTraversableDirectory",
                  t, true, "Checking isDirectory for " + dir);
         }
      }

      LogSupport.message(FileSysUtils.class, "isTraversableDirectory",
            "Cannot determine traversability of "+dir);
      // Reached only when every available check threw.
      return false;
   }

   private static void loadFileView()
   {
      // Double-checked locking on volatile fields. The unlocked check skips the lock once a view
      // is loaded or known to have failed.
      if ((fileView == null) && !fileViewFailed) {
         synchronized (FileSysUtils.class) {
            if ((fileView == null) && !fileViewFailed) {
               try {
                  JFileChooser fChooser = new JFileChooser();
                  fileView = fChooser.getUI().getFileView(fChooser);

               } catch (Throwable ignored) {
                  // Failure is recorded in fileViewFailed below
               }
               // A null result also counts as a failure. Creation is attempted at most once per
               // JVM, even if it threw.
               fileViewFailed = (fileView == null);
            }
         }
      }
   }

   private static void loadFileSystemView()
   {
      if ((fileSystemView == null) && !fileSystemViewFailed) {
         synchronized (FileSysUtils.class) {
            if ((fileSystemView == null) && !fileSystemViewFailed) {
               try {
                  fileSystemView = FileSystemView.getFileSystemView();

               } catch (Throwable ignored) {
                  // Failure is recorded in fileSystemViewFailed below
               }
               fileSystemViewFailed = (fileSystemView == null);
            }
         }
      }
   }

   /**
    * Walks the whole cause chain, so a wrapped InterruptedException also counts.
    */
   private static boolean isInterruptedException(Throwable t)
   {
      Throwable e = t;
      while (e != null) {
         if (e instanceof InterruptedException) {
            return true;
         }

         e = e.getCause();
      }
      return false;
   }

   /** Get a list of all filesystem "volumes" available on this host.
    *  <p>
    *  <b><u>Notes:</u></b><ol>
    *  <li> This list contains the filesystem roots reported by
    *     File.listRoots().
    *  <li> On MacOS, this method also includes the entries found under
    *     /Volumes which are not plain files.
    *  </ol>
    *
    * @return  An array listing all available volumes on this host.  <em>Note
    *    that this may not contain all expected volumes.  See notes above.</em>
    */
   public static File[] getVolumes()
   {
      ArrayList<File> volumes = new ArrayList<File>();

      // First, stash any "normal" (non-mac) volumes
      for (File volume : File.listRoots()) {
         volumes.add(volume);
      }

      // Get anything else found on standard mac mountpoint
      if (IS_MAC) {
         try {
            File mountPoint = new File("/Volumes");
            // listFiles returns null if /Volumes cannot be listed. The resulting exception is
            // caught below, leaving only the roots.
            for (File volume : mountPoint.listFiles()) {
               // Canonicalizing lets the contains check catch a /Volumes entry that links to a
               // root already listed.
               try {
                  // Use the canonical file if it can be resolved
                  volume = volume.getCanonicalFile();
               } catch (Throwable ignored) {
                  // Stick with what we have
               }

               // Don't include volume if it appears to be a *file*
               if (!volumes.contains(volume) && !volume.isFile()) {
                  volumes.add(volume);
               }
            }
         } catch (Exception ignored) {
            // Use only volumes found if op fails...
         }
      }

      return volumes.toArray(new File[volumes.size()]);
   }

/**
 * Search the java.library.path for a file.
 *
 * @param file File to search the path for
 * @return The resolved file if found, null otherwise
 */
   public static File findFileInPath(String file)
   {
      return findFileInPath(file, System.getProperty("java.library.path"),
                            System.getProperty("path.separator"));
   }

/**
 * Search the given path for a file, using the system path separator.
 *
 * @param file File to search the path for
 * @param path The path to search
 * @return The resolved file if found, null otherwise
 */
   public static File findFileInPath(String file, String path)
   {
      return findFileInPath(file, path, System.getProperty("path.separator"));
   }

/**
 * Search the given path for a file, using the given path separator.
 *
 * @param file File to search the path for
 * @param path The path to search
 * @param sep The path separator to use
 * @return The resolved file if found, null otherwise
 */
   public static File findFileInPath(String file, String path, String sep)
   {
      // String.split treats sep as a regular expression. Empty entries from doubled or leading
      // separators are skipped, and the first directory in path order containing the file wins.
      String pathEntry[] = path.split(sep);

      for (int index = 0; index < pathEntry.length; index++)
      {
          if (!pathEntry[index].equals(""))
          {
             File f = new File(pathEntry[index], file);
             if (f.exists())
             {
                return f;
             }
          }
      }

      return null;
   }


/**
 * Get the extension of a file, returning null in place of any operation
 * failure or if the given file has no extension.
 *
 * @param file file to retrieve extension from
 * @return extension of the file
 */
   public static String getExtension(File file)
   {
      // Return null on invalid arg
      if (file == null) {
         return null;
      }
      return getExtensionString(file.getName());
   }

/**
 * Get the extension of a file, returning null in place of any operation
 * failure or if the given file has no extension.  All extensions are
 * are converted to lower case for consistancy.
 *
 * @param file name of the file to retrieve extension from
 * @return extension of the file
 */
   public static String getExtensionString(String file)
   {
      // Return null on invalid arg
      if (file == null) {
         return null;
      }

      String ext = null;
      int pos = file.lastIndexOf(extensionSeparator);
      // A dot in the first position or the last position yields no extension. Examples:
      // "Photo.JPG" gives "jpg", ".profile" gives null, "notes." gives null.
      if (pos > 0 && pos < file.length()-1) {
         ext = file.substring(pos+1).toLowerCase(Locale.ENGLISH);
      }

      return ext;
   }

   /**
    *  Strip the current extension on a filename if there is one.
    *
    *  @param name Filename to strip
    *  @return     New filename without an extension
    */
   public static String stripExtension(String name)
   {
     int idx = name.lastIndexOf(extensionSeparator);
     // Names whose only dot is in the first position, such as ".profile", are returned unchanged.
     if (idx <= 0) {
       return name;
     }

     return name.substring(0,idx);
   }

   /** Append the extension unless the file already has it (compared
    *  ignoring case).
    *
    * @param file - file to check/modify
    * @param ext - extension to set
    * @return the modified file
    */
   public static File setExtensionDefault(File file, String ext)
   {
      String name = file.getName();
      // A File with no parent yields a null parent here. new File(null, child) then builds a path
      // from the name alone.
      return new File(file.getParent(), setExtensionDefault(name,ext));
   }

   /** Append the extension unless the filename already has it (compared
    *  ignoring case).
    *
    * @param file - file to check/modify
    * @param ext - extension to set
    * @return the modified filename string
    */
   public static String setExtensionDefault(String file, String ext)
   {
      String extension = getExtensionString(file);
      // Examples: ("a.TXT", "txt") stays "a.TXT"; ("a.tar", "gz") gives "a.tar.gz"; (".txt",
      // "txt") gives ".txt.txt", because a leading-dot name has no extension.
      if (extension == null || !extension.equalsIgnoreCase(ext)) {
         file +='.' + ext;
      }
      return file;
   }

   /**
    * Replace the extension of a filename. New extension is appended if none already exists.
    *
    * @param fileName - filename
    * @param newExt - new extension to set
    * @return the filename with new extension applied
    */
   public static String replaceExtension(String fileName, String newExt)
   {
      int idx = fileName.lastIndexOf(extensionSeparator);
      if (idx <= 0) {
         return fileName + extensionSeparator + newExt;
      }
      // Only the existing extension is lowercased. ("a.TXT", "txt") returns "a.TXT" unchanged, and
      // ("a.png", "jpg") gives "a.jpg".
      if (fileName.substring(idx+1).toLowerCase(Locale.ENGLISH).equals(newExt)) {
         return fileName;
      }
      return fileName.substring(0, idx) + extensionSeparator + newExt;
   }

   /**
    * Get the canonical path of a file without throwing an I/O exception
    * when the underlying filesystem does not support it.
    *
    * @param f File to retrieve the canonical path from.
    * @return canonical or absolute path always guaranteed to be non-null.
    */
   public static String getCanonicalPath(File f)
   {
      String result = null;

      try {
         result = f.getCanonicalPath();

      } catch (Throwable t) {
         // Any failure falls back to the absolute path, so the result is never null.
         result = f.getAbsolutePath();
      }
      return result;
   }

/**
 * Prune a directory
 *
 * @param tree     The directory(or "tree" of files rooted at that directory) in question
 * @param filter   Determines which files within the directory are to be deleted.
 *                 If this value is null then a deletion of all files is attempted
 * @param subdirs  Descend into subdirectories to attempt the same
 * @throws IllegalArgumentException  if 'tree' is not a directory
 */
   public static void pruneTree(File tree, FileFilter filter, boolean subdirs)
   {
      // Also thrown for a path that does not exist.
      if (!tree.isDirectory()) {
         throw new IllegalArgumentException("Not a directory: "+tree);
      }

      // Prune subdirectories first
      if (subdirs) {
         // Subdirectories are emptied before this directory is listed. File.delete fails on a
         // non-empty directory, so this lets the loop below remove them. With a filter, a
         // subdirectory is deleted only if the filter accepts it.
         File dirs[] = tree.listFiles(DIR_FILTER);
         if (dirs != null) {
            for (int ix = 0; ix < dirs.length; ix++) {
               // a link to a directory is deleted as a file, not followed
               if (!Files.isSymbolicLink(dirs[ix].toPath())) {
                  pruneTree(dirs[ix], filter, subdirs);
               }
            }
         }
      }

      File toDo[] = null;
      toDo = filter == null ? tree.listFiles() : tree.listFiles(filter);

      // Attempt a delete on all eligible files
      if (toDo != null) {
         for (int ix = 0; ix < toDo.length; ix++) {
            // A failed delete is only logged. The remaining entries are still attempted, and no
            // error reaches the caller.
            if (!toDo[ix].delete()) {
               LogSupport.message(FileSysUtils.class, "pruneTree",
                  "Failed to delete: "+toDo[ix]);
            }
         }
      }
   }

   /**
    * Attempt to delete a directory and any files and dirs within it
    *
    * @param tree   File or directory to rm, note directories will be pruned recursively
    * @return  <code>true</code> if the tree no longer exists.
    */
   public static boolean deleteTree(File tree)
   {
      // File is already gone
      if (!tree.exists()) {
         return true;
      }

      // A plain file is deleted directly. The result reflects only the final delete of the root.
      if (tree.isDirectory()) {
         pruneTree(tree, null, true); // Rm all
      }
      return tree.delete();
   }


   /**
    *  Attempt to delete a directory and any files and dirs within it on
    *  JVM shutdown.
    *
    * @param tree   File or directory to rm, note directories will be pruned
    *               recursively
    * @return  <code>true</code> if the tree was added to the delete queue.
    */
   public static boolean deleteTreeOnExit(File tree)
   {
      // Locking on the hook class ensures only one shutdown hook is created and registered.
      synchronized (TreeDeleteHook.class) {
         if (treeDeleteHook == null) {
            try {
               TreeDeleteHook h = new TreeDeleteHook();
               // Throws IllegalStateException once shutdown has begun. That case returns false
               // below.
               Runtime.getRuntime().addShutdownHook(h);
               treeDeleteHook = h;

            } catch (Throwable t) {
               LogSupport.message(FileSysUtils.class, "deleteTreeOnExit",
                  "Failed to create shutdown hook: " + Debug.getStackTrace(t));
               return false;
            }
         }
      }

      treeDeleteHook.addTree(tree);
      return true;
   }

/**
 * Shutdown hook which deletes the queued trees.
 */
   private static class TreeDeleteHook extends Thread
   {
      private volatile boolean accepting = true;
      private final ArrayList<File> toDelete = new ArrayList<File>();

      /** Add a tree, as long as we are still taking them.
       *
       * @param tree - tree to delete on exit
       */
      private synchronized void addTree(File tree)
      {
         // Once run has started, trees are dropped silently, although deleteTreeOnExit has already
         // returned true.
         if (accepting) {
            // Queue the absolute pathname, ignoring duplicates
            File f = new File(tree.getAbsolutePath());
            if (toDelete.contains(f)) {
               return;
            }
            toDelete.add(f);
         }
      }

      /**
       * Stop accepting trees and delete all queued ones.
       */
      @Override
      public void run()
      {
         // Taken under the same lock as addTree, so no tree can be queued after this point. The
         // drain loop below therefore runs without the lock.
         synchronized (this) {
            accepting = false;
         }
         while (!toDelete.isEmpty()) {
            File f = toDelete.get(0);
            toDelete.remove(f);
            try {
               if (!deleteTree(f)) {
                  LogSupport.message(this, "run", "Failed to delete: "+f);
               }
            } catch (Throwable t) {
               LogSupport.message(this, "run", "Error processing "+f+": "
                  +Debug.getStackTrace(t));
            }
         }
      }
   }

}
