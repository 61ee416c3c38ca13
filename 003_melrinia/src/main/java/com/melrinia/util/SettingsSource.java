package com.melrinia.util;

import java.util.Hashtable;

/**
 * Интерфейс подключения к источнику настроечных параметров.
 */
public interface SettingsSource {

     /**
      * Определение внутреннего id документа по внешнему
      *
      * @param externalId внешний id
      * @return внутренний id
      */
     long getInternalId(String externalId);

     /**
      * Карта внешних id документов во внутренние
      *
      * @return коллекция внутренних id
      */
     Hashtable getInternalIds();

     /**
      * Карта внешних id документов в ключи их записей соответствия.
      *
      * @return коллекция ключей записей
      */
     Hashtable getRecordIds();
}
