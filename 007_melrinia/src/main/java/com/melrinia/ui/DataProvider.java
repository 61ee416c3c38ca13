package com.melrinia.ui;

import java.util.List;
import java.util.Map;

/**
 * Source of rows for display, full or filtered.
 */
public interface DataProvider {

   /**
    * Возвращает список записей для вывода.
    * 
    * @return {@link List} записей
    */
   List getItems();

   /**
    * Возвращает список записей после фильтрации.
    * 
    * @param filterMap {@link Map} объект, содержащий фильтруемые поля и их значения.
    * 
    * @return {@link List}
    */
   List getFilteredItems(Map filterMap);

}
