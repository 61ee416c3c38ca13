package com.melrinia.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
   /**
    * Создать копию файла
    * @param source - существующий файл-источник
    * @param destination - файл назначения; если файла не существует,
    *                      то он будет создан
    * @throws IOException - ошибка ввода вывода
    */
   public static void copyFile(File source, File destination) throws IOException
   {
      // проверить и создать файл назначения 
      if(!source.exists())
      {
         // A missing source is reported as IllegalArgumentException, not IOException.
         throw new IllegalArgumentException("Source file does not exists");
      }
      else if(!destination.exists())
      {
         // A destination that already exists is overwritten from the start by the FileOutputStream
         // below.
         boolean resultOK = destination.createNewFile();
         if(!resultOK)
         {
            throw new IOException("Can't create destination file");
         }
      }

      try
      {
         FileInputStream fis = new FileInputStream(source);
         FileOutputStream fos = new FileOutputStream(destination);

         byte buffer[] = new byte[8192];
         int eofFlag = 0;

         while(true)
         {
            // On the first pass eofFlag is 0, so nothing is written; after that each write flushes
            // the bytes read on the previous pass.
            fos.write(buffer, 0, eofFlag);
            // Reads at most 8192 bytes per pass; a read of 0 bytes writes nothing and the loop
            // continues.
            eofFlag = fis.read(buffer, 0, buffer.length);
            if(eofFlag==-1)
            {
               break;
            }
         }
         fis.close();
         fos.close();
      }
      catch(IOException e)
      {
         throw e;
      }
   }

   /**
    * Удалить директорию вместе со всем её содержимым 
    * @param directoryName - удаляемая директория
    * @throws IOException - ошибка ввода-вывода
    */
   public static void deleteDirectory(File directoryName) throws IOException
   {
      // Only directories are accepted here; a plain file or a missing path throws
      // IllegalArgumentException.
      if( !(directoryName.isDirectory()) )
      {
         throw new IllegalArgumentException("parameter is not a directory");
      }
      deleteRecursive(directoryName);
   }

   /**
    * Удалить файл или директорию вместе всем её содержимым 
    * @param fileName - удаляемый файл
    * @throws IOException - ошибка ввода-вывода
    */
   private static void deleteRecursive(File fileName) throws IOException
   {
      if(fileName.isDirectory())
      {
         // list() returns null when the directory cannot be read, and the loop then throws
         // NullPointerException.
         String[] fileList = fileName.list();

         for (int i = 0; i < fileList.length; i++)
         {
            // Children are deleted first because File.delete fails on a non-empty directory.
            deleteRecursive(new File(fileName, fileList[i]));
         }
      }
      // The first entry that cannot be deleted aborts the walk, and entries deleted before it stay
      // deleted.
      if (!(fileName.delete()))
      {
         throw new IOException("can't delete file "+fileName.getName());
      }
	}
}
