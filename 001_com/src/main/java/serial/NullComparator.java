/*
 * Predicate whose threshold is null. Every ordering test returns false, isEqualTo is true only for
 * a null argument, and compare returns -1 for any pair, including two nulls.
 */
package serial;

/**
 * Null object predicate class. Only a null value is equal to it.
 *
 */
public final class NullComparator implements ValueComparator
{
  @Override
  public final boolean isGreaterThan(Object value)
  {
    return false;
  }

  @Override
  public final boolean isGreaterOrEqual(Object value)
  {
    return false;
  }

  @Override
  public final boolean isLessThan(Object value)
  {
    return false;
  }

  @Override
  public final boolean isLessOrEqual(Object value)
  {
    return false;
  }

  @Override
  public final boolean isEqualTo(Object value)
  {
    if (value == null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public final int compare(Object one, Object two)
  {
    // Returned without looking at either argument.
    return -1;
  }
}
