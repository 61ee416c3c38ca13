/*
 * Raw HashMap from the zero-based Calendar.MONTH index to the Russian genitive month name that
 * follows a day number.
 */
package com.melrinia.ibank.export;

import java.util.HashMap;

final class MonthNames extends HashMap {
  MonthNames() {
    put(0, "января");
    put(1, "февраля");
    put(2, "марта");
    put(3, "апреля");
    put(4, "мая");
    put(5, "июня");
    put(6, "июля");
    put(7, "августа");
    put(8, "сентября");
    put(9, "октября");
    put(10, "ноября");
    put(11, "декабря");
  }
}
