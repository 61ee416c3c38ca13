/*
 * A Predicate that never matches but keeps in latest the greatest Date passed to matches; a
 * non-Date argument throws ClassCastException.
 */
package com.melrinia.util;

import java.util.Date;

class LatestDateTracker implements Predicate {
  Date latest = null;

  public LatestDateTracker() {
  }

  @Override
  public boolean matches(Object obj) {
    Date date = (Date) obj;
    if (latest == null) {
      latest = date;
    }
    if (date.getTime() > latest.getTime()) {
      latest = date;
    }
    return false;
  }
}
