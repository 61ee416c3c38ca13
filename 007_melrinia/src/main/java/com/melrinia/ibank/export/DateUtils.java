package com.melrinia.ibank.export;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
        // do nothing
    }

    /**
     * Formats Date to string
     *
     * @param date Date to format
     * @return string
     */
    public static String formatDate(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; XXX
        // prints the offset, for example "GMT+03:00".
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm 'GMT'XXX");
        return df.format(date);
    }
}
