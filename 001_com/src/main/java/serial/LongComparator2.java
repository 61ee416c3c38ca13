/*
 * Threshold predicates for whole numbers boxed as Integer or Long. Both are widened with
 * longValue(), so Integer 5 and Long 5L compare as equal. Other types, such as Short, Byte or
 * null, make each predicate return false. compare throws IllegalArgumentException unless both
 * arguments are Integer or Long.
 */
package serial;

/**
 * Long comparator. Indeed it will compare Integer and Long.
 *
 */
public final class LongComparator2 implements ValueComparator
{
  /**
   * Stays 0 when the no-argument constructor is used.
   */
  private long threshold;

  public LongComparator2()
  {
      
  }

  public LongComparator2(Object threshold)
  {
    // Accepts any Number; ComparatorFactory passes only Integer or Long here, and a non-Number
    // throws ClassCastException.
    this.threshold = ((Number)threshold).longValue();
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    // A Short 5 fails this check, so isGreaterThan returns false for it even when the threshold is
    // 0.
    if (value instanceof Long || value instanceof Integer)
    {
      if (((Number)value).longValue() > threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof Long || value instanceof Integer)
    {
      if (((Number)value).longValue() >= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof Long || value instanceof Integer)
    {
      if (((Number)value).longValue() < threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof Long || value instanceof Integer)
    {
      if (((Number)value).longValue() <= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value instanceof Long || value instanceof Integer)
    {
      if (((Number)value).longValue() == threshold)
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
    if ((one instanceof Long || one instanceof Integer) && (two instanceof Long || two instanceof Integer))
    {
      // Integer 7 against Long 3L widens to 7 > 3 and returns 1.
      if (((Number)one).longValue() > ((Number)two).longValue())
      {
        return 1;
      }
      else if (((Number)one).longValue() == ((Number)two).longValue())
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
      throw new IllegalArgumentException("Unable to compare a non Long or Integer objects.");
    }
  }
}
