package com.melrinia.patch.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

/** general base IO class for copy stream and
  * work with temporary files
  * this class realized copy Stream for InputStream and
  * OutputStream classes
  * and create temporary File object
  */

public class IO
{
  private static String tmpDirName = null;
  private static File   tmpDir     = null;
  private static Random tmpNameRandom = null;

  /**
   * close InputStream with ignore all exceptions
   */
  public static void closeStream(InputStream s)
  {
    try { if (s != null) s.close(); } catch (IOException e) { }
  }
  /**
   * close OutputStream with ignore all exceptions
   */
  public static void closeStream(OutputStream s)
  {
    try { if (s != null) s.close(); } catch (IOException e) { }
  }

  public static void closeFile(RandomAccessFile f)
  {
    try { if (f != null) f.close(); } catch (IOException e) { }
  }

  /**
   * dump all data from reader to writer
   * @param  reader  source of data
   * @param  writer  target of data
   * @throws IOException any problem with read/write data
   */
  public static void copyStream(InputStream reader, OutputStream writer)
      throws IOException
  {
    // Copies until read() returns -1; the streams are left open for the caller to close.
    byte[] buf = new byte[8192];
    for (int n; (n = reader.read(buf)) >= 0; )
      writer.write(buf, 0, n);
  }

  /**
   * set directory for temporary files
   * @param  dirName  path for tmp files (ignored, if it is null)
   */
  public synchronized static void setTmpDir(String dirName)
  {
    if (dirName != null)
    {
      tmpDirName = dirName;
      // Reseeds the name generator whenever the directory changes.
      tmpNameRandom = new Random(System.currentTimeMillis());
      tmpDir = new File(tmpDirName);
    }
  }

  /**
   * create temporary file. <br>
   * the file is created empty on disk, so no existing file is reused.
   * @param  prefix   name prefix of temporary file ("tmp" if null)
   * @return {@link java.io.File} created file, null in bad situation
   */
  public synchronized static File createTempFile(String prefix)
  {
    /* property name to overwrite tmp directory */

    if (tmpDirName == null)
    {
      // Lazy setup on first use when setTmpDir was never called; the system property overrides
      // java.io.tmpdir.
      tmpNameRandom = new Random(System.currentTimeMillis());
      if ((tmpDirName = System.getProperty("com.melrinia.patch.tmpdir")) == null)
        tmpDirName = System.getProperty("java.io.tmpdir");

      // With no directory known, tmpDirName stays null so the next call retries the setup.
      if (tmpDirName == null)
        return null;

      tmpDir = new File(tmpDirName);
    }
    // Random int suffix, possibly negative, e.g. "tmp-123456.tmp"; a new name is drawn until one
    // can be created as a new file.
    File file;
    try
    {
      do
      {
        String fileName = (prefix != null ? prefix : "tmp") + tmpNameRandom.nextInt() + ".tmp";
        file = new File(tmpDir, fileName);
      }
      while (!file.createNewFile());
    }
    catch (IOException e)
    {
      return null;
    }
    return file;
  }

  /**
   * delete file. <br>
   *  does nothing if the file is null or does not exist
   * @param file file object to delete, null allowed (ignored)
   */
  public static void deleteFile(File file)
  {
    // The result of delete() is ignored, so a locked file stays behind silently.
    if (file != null && file.exists())
      file.delete();
  }
}
