/*
 * Tests Double values against a double threshold with the primitive operators. Any argument that
 * is not a Double, including null and Float, makes every predicate false. compare orders two
 * Doubles and throws IllegalArgumentException for any other pair.
 */
package serial;

/**
 * Double comparator.
 */
public final class DoubleComparator implements ValueComparator
{
  /**
   * Stays 0.0 when the no-argument constructor is used.
   */
  private double threshold;

  public DoubleComparator()
  {
      
  }

  public DoubleComparator(Object threshold)
  {
    // Unboxing throws ClassCastException for a threshold that is not a Double.
    this.threshold = ((Double)threshold).doubleValue();
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    // An Integer 5 is not a Double, so isGreaterThan(5) is false even for threshold 1.0.
    if (value instanceof Double)
    {
      if (((Double)value).doubleValue() > threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof Double)
    {
      if (((Double)value).doubleValue() >= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof Double)
    {
      if (((Double)value).doubleValue() < threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof Double)
    {
      if (((Double)value).doubleValue() <= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value instanceof Double)
    {
      // Primitive == means a NaN threshold or value never matches, while -0.0 matches 0.0.
      if (((Double)value).doubleValue() == threshold)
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
    if ((one instanceof Double) && (two instanceof Double))
    {
      // If either side is NaN, both tests fail and -1 is returned, so compare(NaN, NaN) gives -1.
      if (((Double)one).doubleValue() > ((Double)two).doubleValue())
      {
        return 1;
      }
      else if (((Double)one).doubleValue() == ((Double)two).doubleValue())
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
      throw new IllegalArgumentException("Unable to compare a non Double objects.");
    }
  }
}
