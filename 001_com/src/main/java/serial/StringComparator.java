/*
 * Tests String values against a String threshold in the lexicographic order of String.compareTo.
 * Arguments that are not Strings make every ordering predicate false. isEqualTo and compare also
 * handle null. getLog supplies a Commons Logging Log and falls back to a NoOpLog when no
 * LoggerSource is given.
 */
package serial;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.NoOpLog;

/**
 * String predicate. That is three of comparator and is equal
 * string predicates.
 *
 */
public class StringComparator implements ValueComparator
{
  private String threshold;

  public StringComparator(String threshold)
  {
    this.threshold = threshold;
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    if (value instanceof String)
    {
      System.out.println(((String)value).compareTo(threshold) > 0);
      // compareTo is case-sensitive: "b" against threshold "a" gives a positive result, so true,
      // but "B" against "a" gives a negative one.
      if (((String)value).compareTo(threshold) > 0)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof String)
    {
      if (((String)value).compareTo(threshold) >= 0)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof String)
    {
      if (((String)value).compareTo(threshold) < 0)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof String)
    {
      if (((String)value).compareTo(threshold) <= 0)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value == null)
    {
      if (threshold == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    // If the threshold is not null, equals decides, so a value that is not a String is never
    // equal.
    return value.equals(threshold);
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
    if (one instanceof String && two instanceof String)
    {
      // Returns compareTo's raw difference rather than only -1, 0 or 1: "a" against "c" gives -2.
      return ((String)one).compareTo((String)two);
    }
    // Nulls sort before any String and two nulls are equal; other types fall through to the
    // exception.
    if (one == null && two == null)
    {
      return 0;
    }
    if (one == null && two instanceof String)
    {
      return -1;
    }
    if (two == null && one instanceof String)
    {
      return 1;
    }
    throw new IllegalArgumentException("Unable to compare a non String objects.");
  }

  StringComparator()
  {
  }

  public static Log getLog( LoggerSource log )
  {
    if ( log == null )
    {
      // No LoggerSource is given, so logging calls are discarded.
      return new NoOpLog();
    }
    else
    {
      return log.getLogger();
    }
  }
}
