package com.melrinia.ui;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Запись набора элементов в поток.
 */
public interface EntryWriter {
   /**
    * Вывод данных в предоставленный <code>output</code>.
    *
    * @param entries элементы для вывода.
    * @param output поток, в который выводятся данные.
    */
   void writeEntries(Iterator entries, OutputStream output);
}
