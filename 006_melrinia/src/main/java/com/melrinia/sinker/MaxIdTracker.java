/*
 * Keeps the largest id seen among items from a DataSnapshot and starts over whenever the
 * snapshot's timestamp changes. accept records the id but returns false for every item, and
 * getMaxId reports the running maximum.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Tracker;

import java.math.BigInteger;
import java.util.Date;

class MaxIdTracker implements Tracker
{
  private DataSnapshot source;
  private Date lastSeen = new Date();
  private BigInteger maxId = new BigInteger("-1");
  
  public MaxIdTracker(DataSnapshot source)
  {
    this.source = source;
  }

  @Override
  public boolean accept(Object obj)
  {
    if(obj == null) return false;
    BigInteger cursor = parseId(obj);
    // Example: maxId is 5 under timestamp T. An item with id 3 arriving under a new timestamp T2
    // sets maxId to 3 even though it is smaller, and later ids under T2 only raise it.
    if(source.getTimestamp().getTime() != lastSeen.getTime())
    {
      lastSeen = source.getTimestamp();
      maxId = new BigInteger(cursor.toString());
    }
    else if(cursor.compareTo(maxId) > 0) maxId = new BigInteger(cursor.toString());
    return false;
  }

  protected BigInteger parseId(Object obj)
  {
    return IdParser.parse(((DefaultContent)obj).getValue("1"));
  }

  public BigInteger getMaxId() { return maxId; }
}
