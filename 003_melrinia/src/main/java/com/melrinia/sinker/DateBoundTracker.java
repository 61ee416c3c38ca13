/*
 * Predicate that passes every value while remembering the latest date strictly earlier than
 * limitDate. With a limit of 1000 and dates 300, 800 and 1200, it keeps 800; a null limit records
 * nothing.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

class DateBoundTracker implements Predicate {
   public Date matchedDate;
   private Date limitDate;
   final SksLoader owner;

   public DateBoundTracker(SksLoader owner, Date limitDate) {
      this.owner = owner;
      this.limitDate = limitDate;
   }

   // запоминает самую позднюю дату, предшествующую limitDate
   @Override
   public boolean matches(Object obj) {
      Date date = (Date)obj;
      if(limitDate == null)
         return true;

      if(date.getTime() < limitDate.getTime()) {
         if(matchedDate == null)
            matchedDate = date;
         else if(matchedDate.getTime() < date.getTime())
            matchedDate = date;
         return true;
      }

      return true;
   }
}
