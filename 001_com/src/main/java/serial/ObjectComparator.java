/*
 * Fallback predicate that ComparatorFactory uses for threshold classes with no dedicated
 * comparator. It supports only equality, decided by the value's equals, and every ordering test
 * returns false.
 */
package serial;

import java.util.SortedSet;

/**
 * Generic object comparator.
 *
 */
public class ObjectComparator implements ValueComparator
{
  private Object threshold;

  public ObjectComparator(Object threshold)
  {
    this.threshold = threshold;
  }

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
      if (threshold == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    // Null-safe on the value side: a null value matches only a null threshold.
    return value.equals(threshold);
  }

  @Override
  public final int compare(Object one, Object two)
  {
    // Arbitrary objects have no ordering here, so every call throws.
    throw new RuntimeException("Cannot use method \"compare (Object one, Object two)\" from ObjectComparator");
  }

  public static SortedSet typedSortedSet(SortedSet set, Class clazz)
  {
     // Wraps the set with the comparator that ClassComparators gives for the class.
     return new ComparatorSortedSet(set, ClassComparators.comparatorFor(clazz));
  }

  protected ObjectComparator()
  {
  }
}
