package com.melrinia.util;

import java.util.Hashtable;

/**
 * Интерфейс подключения к источнику настроечных параметров.
 */
public interface SettingsSource {

     /**
      * Определение размера файла настроек
      *
      * @param path путь к файлу
      * @return размер файла
      */
     long getSize(String path);

     /**
      * Карта заголовков источника настроек
      *
      * @return коллекция заголовков
      */
     Hashtable getHeaders();

     /**
      * Карта специфичных для источника настроек параметров.
      *
      * @return коллекция параметров
      */
     Hashtable getParams();
}
