/*
 * Tests Short values against a short threshold. Any argument that is not a Short, including an
 * Integer or null, makes each predicate return false. compare orders two Shorts by their primitive
 * values and throws IllegalArgumentException for other pairs.
 */
package serial;

/**
 * Short comparator.
 *
 */
public final class ShortComparator implements ValueComparator
{
  /**
   * Stays 0 when the no-argument constructor is used.
   */
  private short threshold;

  public ShortComparator()
  {
      
  }

  public ShortComparator(Object threshold)
  {
    // Throws ClassCastException unless the threshold is a Short; ComparatorFactory sends an
    // Integer threshold to LongComparator2 instead.
    this.threshold = ((Short)threshold).shortValue();
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    // An Integer 5 fails this check, so the result is false even for threshold 1.
    if (value instanceof Short)
    {
      if (((Short)value).shortValue() > threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof Short)
    {
      if (((Short)value).shortValue() >= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof Short)
    {
      if (((Short)value).shortValue() < threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof Short)
    {
      if (((Short)value).shortValue() <= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value instanceof Short)
    {
      if (((Short)value).shortValue() == threshold)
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
    if ((one instanceof Short) && (two instanceof Short))
    {
      // Short 2 against Short 9 reaches the last branch and returns -1.
      if (((Short)one).shortValue() > ((Short)two).shortValue())
      {
        return 1;
      }
      else if (((Short)one).shortValue() == ((Short)two).shortValue())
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
      throw new IllegalArgumentException("Unable to compare a non Short objects.");
    }
  }
}
