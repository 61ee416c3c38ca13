/*
 * Tests java.util.Date values against a threshold held as epoch milliseconds, so each predicate
 * compares two long values. Any argument that is not a Date, including null, makes the predicates
 * return false. compare ignores the threshold, orders two Dates, and throws
 * IllegalArgumentException for anything else.
 */
package serial;

import java.util.Date;

/**
 * Date comparator. Synonymous to long comparator since java.util.Date
 * has an internal long.
 */
public final class DateComparator implements ValueComparator
{
  /**
   * Milliseconds from getTime(); stays 0 when the no-argument constructor is used.
   */
  private long threshold;

  public DateComparator()
  {
      
  }

  public DateComparator(Object threshold)
  {
    // Throws ClassCastException if the threshold is not a Date; a Date at time 1000 gives
    // threshold 1000.
    this.threshold = ((Date)threshold).getTime();
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    if (value instanceof Date)
    {
      if (((Date)value).getTime() > threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof Date)
    {
      if (((Date)value).getTime() >= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof Date)
    {
      if (((Date)value).getTime() < threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof Date)
    {
      if (((Date)value).getTime() <= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value instanceof Date)
    {
      if (((Date)value).getTime() == threshold)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Compare two values.
   *
   * @param one first value
   * @param two second value
   * @return -1 if one < two ; 0 if one == two ; 1 if one > two
   */
  @Override
  public final int compare(Object one, Object two)
  {
    if ((one instanceof Date) && (two instanceof Date))
    {
      // Dates at 1000 and 2000 fail both tests and reach the last branch, giving -1; equal times
      // give 0.
      if (((Date)one).getTime() > ((Date)two).getTime())
      {
        return 1;
      }
      else if (((Date)one).getTime() == ((Date)two).getTime())
      {
        return 0;
      }
      else
      {
        return -1;
      }
    }
    else
    {
      throw new IllegalArgumentException("Unable to compare a non Date objects.");
    }
  }
}
