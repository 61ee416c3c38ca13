package com.melrinia.ui;

import java.io.File;
import java.util.Stack;

/*
 * Обходит директорию и все вложенные в нее директории, выдавая файлы по одному.
 */
public class DirectoryWalker {
   /**
    * Holds suspended iterators of ancestor directories; popping one resumes the parent walk where
    * it stopped.
    */
   private Stack parents = new Stack();
   private FileListIterator current;

   public DirectoryWalker(File dir) {
      if (!dir.exists()) {
         throw new IllegalArgumentException( "Директория не существует!");
      } else if (!dir.isDirectory()) {
         throw new IllegalArgumentException( "Параметром должна быть директория!");
      }

      current = new FileListIterator(dir);
   }

   /**
    * Пока существуют вложенные папки — итератор не иссякает.  Если итератор последней вложенной папки
    * выдал все содержимое — продолжить обход вышестоящей папки. Когда этот итератор выдаст все содержимое,
    * продолжить обход его вышестоящей папки, и так далее.
    *
    * @return Следующий файл из текущего обходимого масива.  Вернет <code>null</code>, если
    *         список файлов обойден (успешно завершился корневой обход).
    */
   public File nextFile() {
      if (!current.hasNext()) {
         if (parents.isEmpty()) {
            return null;
         }

         // Child directory exhausted: resume the parent and recurse, since the parent may also be
         // exhausted.
         current = (FileListIterator) parents.pop();
         return nextFile();
      }

      File file = current.next();

      // Directories are never returned; they are descended into depth-first and only plain files
      // come out.
      if (file.isDirectory()) {
         parents.push(current);
         current = new FileListIterator(file);
         return nextFile();
      }

      return file;
   }

}
