/*
 * Holds one calendar date together with its holiday text.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class CalendarInfo {
  public Date      calendarDate;
  public String    holiday;

  public String toString(){
    // calendarDate must be non-null, since toString is called on it directly.
    StringBuffer sb = new StringBuffer("calendarDate: ").
            append(calendarDate.toString()).append(" holiday: ").
            append(holiday);
    return sb.toString();
  }

}
