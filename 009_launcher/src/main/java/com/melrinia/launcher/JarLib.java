package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Класс хранения загружаемых файлов и их классов.
 */
public class JarLib
{
  // список загруженных файлов (сборки классов)
  private File files[];

  /** Создаёт библиотеку JAR файлов
   *	@param files	файлы для чтения
   */
  public JarLib(Vector files)
  {
    // A file whose canonical path fails stays null in the array, and later lookups open it as
    // null.
    this.files = new File[files.size()];
    for (int i=0; i<files.size(); i++)
    {
      try
      {
        File file = new File(((File)files.elementAt(i)).getCanonicalPath());
        this.files[i] = file;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /** Получить файл (класс) по полному имени файла (qualified name), используется, например, для поиска классов.
   *	@param name 	полное имя класс или файла в формате file.class или com/melrinia/file.class
   */
  public byte[] getFileBytes(String name) {
    try {
      for (int i=0; i<files.length; i++)
      {
        File file = files[i];
        // Every lookup reopens each jar; nothing is cached, so the first jar in list order holding
        // the entry wins.
        ZipFile zfile;
        try
        {
          zfile = new ZipFile(file);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          continue;
        }
      try
      {
        ZipEntry entry = zfile.getEntry(name);
        if (entry == null)
          continue;
        InputStream input = zfile.getInputStream(entry);
        try
        {
          // Assumes a known size under 2 GB; an unknown size (-1) makes the array allocation fail.
          byte[] buf = new byte[(int)entry.getSize()];
          int pos;
          int readed = 0;
          // A stream ending early leaves the tail zero-filled but still returned.
          while (readed < buf.length && (pos=input.read(buf, readed, buf.length-readed)) >= 0)
          {
            readed += pos;
          }
          return buf;
        }
        finally
        {
          input.close();
        }
      }
      finally
      {
        zfile.close();
      }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Возвращает список всех ресурсов с заданным именем.
   */
  public Collection getResources(String name) throws IOException
  {
    Collection list = new ArrayList();
    for (int i=0; i<files.length; i++)
    {
      File file = files[i];
      ZipFile zfile;
      try
      {
        zfile = new ZipFile(file);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        continue;
      }
      try
      {
        ZipEntry entry = zfile.getEntry(name);
        if (entry != null) // получаем ресурс из jar файла
        {
          // Builds jar:file:/path!/name, the form the standard jar URL handler resolves.
          list.add(new URL("jar", "", file.toURI().toURL().toString()+"!/"+name));
        }
      }
      finally
      {
        zfile.close();
      }
    }
    return list;
  }
}
