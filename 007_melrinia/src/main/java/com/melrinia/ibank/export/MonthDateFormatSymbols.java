/*
 * Date format symbols whose month names are the DateUtils2.monthNames values, assigned to months
 * in that map's iteration order.
 */
package com.melrinia.ibank.export;

import java.text.DateFormatSymbols;

final class MonthDateFormatSymbols extends DateFormatSymbols {

    MonthDateFormatSymbols() {
        super();
        setMonths((String[]) DateUtils2.monthNames.values().toArray(new String[DateUtils2.monthNames.size()]));
    }
}
