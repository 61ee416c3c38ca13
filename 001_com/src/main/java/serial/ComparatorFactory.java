package serial;

/**
 * Helper class to find the right comparator out of its predefined types.
 *
 */
public final class ComparatorFactory
{
  /**
   * Create appropriate ValueComparator for a given threshold value
   * by examining the value type and creating a comparator for that type.
   *
   * @param value threshold value for which we want a comparator.
   *
   * @return a ValueComparator for a threshold value.
   */
  public static ValueComparator create(Object value)
  {
    // A null threshold gets a comparator for which only null is equal and every ordering test is
    // false.
    if (value == null)
    {
      return new NullComparator();
    }
    Class cls;
    // Classes are matched exactly, so a subclass of a listed type (such as a java.sql.Timestamp)
    // falls through to the generic ObjectComparator.
    if ((cls = value.getClass()) == ObjectHandler.BYTE_CLASS)
    {
      return new ByteComparator(value);
    }
    else if (cls == ObjectHandler.SHORT_CLASS)
    {
      return new ShortComparator(value);
    }
    else if (cls == ObjectHandler.INTEGER_CLASS)
    {
      // Integer thresholds share the long comparator, so an Integer threshold also matches Long
      // values and the reverse.
      return new LongComparator2(value);
    }
    else if (cls == ObjectHandler.LONG_CLASS)
    {
      return new LongComparator2(value);
    }
    else if (cls == ObjectHandler.FLOAT_CLASS)
    {
      return new FloatComparator(value);
    }
    else if (cls == ObjectHandler.DOUBLE_CLASS)
    {
      return new DoubleComparator(value);
    }
    else if (cls == ObjectHandler.BIG_DECIMAL_CLASS)
    {
      return new BigDecimalPredicate(value);
    }
    else if (cls == ObjectHandler.DATE_CLASS)
    {
      return new DateComparator(value);
    }
    else
    {
      return new ObjectComparator(value);
    }
  }
}
