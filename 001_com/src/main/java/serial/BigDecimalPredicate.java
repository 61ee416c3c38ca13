/*
 * Tests BigDecimal arguments against one BigDecimal fixed at construction, and orders pairs of
 * BigDecimals for the comparator contract. Each test puts the argument on the left, so
 * isGreaterThan(x) is true when x exceeds the stored value. Any argument that is not a BigDecimal
 * yields false instead of an exception.
 */
package serial;

import java.math.BigDecimal;
import java.util.Set;

public class BigDecimalPredicate implements ValueComparator
{
    private BigDecimal value;

    public BigDecimalPredicate(Object value)
    {
        this.value = (BigDecimal)value;
    }

    @Override
    public final boolean isGreaterThan(Object other)
    {
        // Uses compareTo, which ignores scale: with a stored 2.5, an argument of 2.50 is neither
        // greater nor less.
        return !(other instanceof BigDecimal)?false:(((BigDecimal)other).compareTo(this.value) > 0?true:false);
    }

    @Override
    public final boolean isGreaterOrEqual(Object other)
    {
        return !(other instanceof BigDecimal)?false:(((BigDecimal)other).compareTo(this.value) >= 0?true:false);
    }

    @Override
    public final boolean isLessThan(Object other)
    {
        return !(other instanceof BigDecimal)?false:(((BigDecimal)other).compareTo(this.value) < 0?true:false);
    }

    @Override
    public final boolean isLessOrEqual(Object other)
    {
        return !(other instanceof BigDecimal)?false:(((BigDecimal)other).compareTo(this.value) <= 0?true:false);
    }

    @Override
    public final boolean isEqualTo(Object other)
    {
        // A null argument matches only a null stored value; a non-null argument of another type
        // never matches.
        return other == null?(this.value == null?true:false):(other instanceof BigDecimal && ((BigDecimal)other).compareTo(this.value) == 0?true:false);
    }

    @Override
    public final int compare(Object first, Object second)
    {
        // Unlike the single-argument tests, mixed types here throw rather than return false.
        if(first instanceof BigDecimal && second instanceof BigDecimal)
        {
            return ((BigDecimal)first).compareTo((BigDecimal)second);
        }
        else
        {
            throw new IllegalArgumentException("Unable to compare a non BigDecimal objects.");
        }
    }

    public static Set checkedSet(Set set, Class type)
    {
        return new TypedSet(set, ClassComparators.forClass(type));
    }

    protected BigDecimalPredicate()
    {
    }
}
