package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class ItemSearcher {
   private BufferedTable table;

   public ItemSearcher( BufferedTable table) {
      this.table = table;
   }

   /**
    * Искать вниз от текущей строки, а затем, начиная с самой верхней строки; по кольцу.
    *
    * @param criteria хэш-условие для поиска, множество полей объекта <i>TableCell</i>.
    * @param ignoreCase не брать во внимание регистр буквенных символов в поисковой строке;
    * действует только на строки.
    * @return индекс первой инстанции для фильтра, либо <code>-1</code> если таковых нет.
    *
    * @see TableCell#getProperty(String)
    * @see ColoredValue#getValue()
    */
   public int findFirstMatch(Hashtable criteria, boolean ignoreCase) {
      RowTableModel itemModel = table.getItemModel();
      int currentIndex = table.getCurrentIndex();
      // Search wraps: rows after the current one first, then from row 0 up to and including the
      // current row, so e.g. current 5 of 10 checks 6..9 then 0..5.
      int matchIndex = findMatchInRange(criteria, currentIndex + 1, itemModel.getRowCount(), ignoreCase);
      if (matchIndex == -1) matchIndex = findMatchInRange(criteria, 0, currentIndex + 1, ignoreCase);
      return matchIndex;
   }

   /**
    * Найти указанный фильтр в пределах определенных граней.
    *
    * @param criteria хэш-условие для поиска, множество полей объекта <i>TableCell</i>.
    * @param ignoreCase не брать во внимание регистр буквенных символов в поисковой строке;
    * действует только на строки.
    * @return индекс первой инстанции для фильтра среди граней, либо <code>-1</code> если таковых нет.
    *
    * @see TableCell#getProperty(String)
    * @see ColoredValue#getValue()
    */
   public int findMatchInRange(Hashtable criteria, int start, int end, boolean ignoreCase) {
      RowTableModel itemModel = table.getItemModel();
      Object criterion = null;
      // An out-of-range start resets to 0 but end is not clamped, so callers must pass end no
      // greater than the row count.
      if (start < 0 || start >= itemModel.getRowCount()) start = 0;
      for (int i = start, loopCount = end; i < loopCount; i++) {
         TableCell item = itemModel.getRow(i);
         boolean match = true;
         String key;
         // Every criterion must match (logical AND); an empty criteria table matches the first row
         // scanned.
         for (Enumeration keys = criteria.keys(); keys.hasMoreElements(); ) {
            key = (String) keys.nextElement();
            criterion = criteria.get(key);
            // Lazy criteria are resolved per row, so their value may differ between rows.
            if (criterion instanceof ColoredValue) {
               criterion = ((ColoredValue) criterion).getValue();
            }
            Object itemValue = item.getProperty(key);
            if (criterion instanceof String) {
               match &= matchString(criterion, itemValue, ignoreCase);
            } else if (criterion instanceof java.util. Date) {
               match &= matchDate(criterion, itemValue);
            } else if (criterion instanceof AlphaNumericValue) {
               match &= matchComparable(criterion, itemValue);
            } else {
               match &= matchNumber(criterion, itemValue);
            }
         }
         if (match) {
            return i;
         }
      }
      return -1;
   }

   private boolean matchString(Object criterion, Object itemValue, boolean ignoreCase) {
      if (itemValue instanceof String && criterion instanceof String) {
         String itemText = (String) itemValue;
         String criterionText = (String) criterion;
         if (ignoreCase) {
            itemText = itemText.toUpperCase();
            criterionText = criterionText.toUpperCase();
         }
         // Substring match, not equality: "AB" matches "XABY"; an empty criterion matches any
         // string value.
         return itemText.indexOf(criterionText) !=- 1;
      } else {
         return false;
      }
   }

   /**
    * Dates match when equal or on the same calendar day in the default time zone; both null also
    * counts as a match.
    */
   private boolean matchDate(Object criterion, Object itemValue) {
      if (itemValue instanceof String) {
         return false;
      } else if (criterion == null && itemValue == null) {
         return true;
      } else if (criterion != null && itemValue != null) {
         if (criterion.equals(itemValue)) {
            return true;
         } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((java.util. Date ) criterion);
            int yearLimit = calendar.get(Calendar.YEAR);
            int monthLimit = calendar.get(Calendar.MONTH);
            int dayLimit = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.setTime((java.util. Date ) itemValue);
            int itemYear = calendar.get(Calendar.YEAR);
            int itemMonth = calendar.get(Calendar.MONTH);
            int itemDay = calendar.get(Calendar.DAY_OF_MONTH);
            return yearLimit == itemYear && monthLimit == itemMonth && dayLimit == itemDay;
         }
      } else {
         return false;
      }
   }

   private boolean matchNumber(Object criterion, Object itemValue) {
      if (itemValue != null && criterion != null) {
         if (itemValue instanceof String) {
            return false;
         } else if (criterion instanceof BigDecimal && itemValue instanceof BigDecimal) {
            // BigDecimal uses compareTo so scale is ignored: 1.0 matches 1.00, which equals()
            // would reject.
            return ((BigDecimal) criterion).compareTo((BigDecimal) itemValue) == 0;
         } else {
            return itemValue.equals(criterion);
         }
      } else {
         return false;
      }
   }

   private boolean matchComparable(Object criterion, Object itemValue) {
      // Both values must be AlphaNumericValue; any other item value fails the cast.
      return ((AlphaNumericValue) criterion).naturalCompareTo((AlphaNumericValue) itemValue) == 0;
   }
}
