/*
 * Float version of the threshold predicates: each compares primitive floats. A value that is not a
 * Float, such as a Double or null, makes the predicate return false. compare orders two Floats and
 * throws IllegalArgumentException otherwise.
 */
package serial;

/**
 * Float comparator.
 */
public final class FloatComparator implements ValueComparator
{
  /**
   * Stays 0.0f when the no-argument constructor is used.
   */
  private float threshold;

  public FloatComparator()
  {
      
  }

  public FloatComparator(Object threshold)
  {
    // Throws ClassCastException unless the threshold is a Float.
    this.threshold = ((Float)threshold).floatValue();
  }

  @Override
  public final boolean isGreaterThan(Object value)
  {
    // A Double 3.0 is rejected here even when the threshold is 3.0f.
    if (value instanceof Float)
    {
      if (((Float)value).floatValue() > threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    if (value instanceof Float)
    {
      if (((Float)value).floatValue() >= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    if (value instanceof Float)
    {
      if (((Float)value).floatValue() < threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    if (value instanceof Float)
    {
      if (((Float)value).floatValue() <= threshold)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value instanceof Float)
    {
      // Uses primitive ==, so NaN never matches and -0.0f matches 0.0f.
      if (((Float)value).floatValue() == threshold)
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
    if ((one instanceof Float) && (two instanceof Float))
    {
      // With a NaN operand neither comparison holds and the result is -1; 1.5f against 2.5f also
      // reaches -1.
      if (((Float)one).floatValue() > ((Float)two).floatValue())
      {
        return 1;
      }
      else if (((Float)one).floatValue() == ((Float)two).floatValue())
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
