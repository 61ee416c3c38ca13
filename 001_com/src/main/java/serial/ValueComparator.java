package serial;

/**
 * Value comparator interface.
 *
 */
public interface ValueComparator
{
  /**
   * Test value for being greater than the threshold.
   *
   * @param value to be checked against a threshold.
   *
   * @return true if the value is greater than threshold.
   */
  public boolean isGreaterThan(Object value);

  /**
   * Test value for being greater or equal than the threshold.
   *
   * @param value to be checked against a threshold.
   *
   * @return true if the value is greater than equal than the threshold.
   */
  public boolean isGreaterOrEqual(Object value);

  /**
   * Test value for being less than the threshold.
   *
   * @param value to be checked against a threshold.
   *
   * @return true if the value is less than the threshold.
   */
  public boolean isLessThan(Object value);

  /**
   * Test value for being less or equal than the threshold.
   *
   * @param value to be checked against a threshold.
   *
   * @return true if the value is less than equal threshold.
   */
  public boolean isLessOrEqual(Object value);

  /**
   * Test value for being equal than the threshold.
   *
   * @param value to be checked against a threshold.
   *
   * @return true if the value is equal to the threshold.
   */
  public boolean isEqualTo(Object value);

  /**
   * Compare function for arbitrary objects. Since objects can be
   * compared in diverse ways, here we do not rely on the threshold
   * and rely only on the two objects supplied as arguments.
   *
   * @throws IllegalArgumentException if either of arguments is not an object
   * of the same class as this predicate was created for.
   */
  public int compare(Object one, Object two);
}
