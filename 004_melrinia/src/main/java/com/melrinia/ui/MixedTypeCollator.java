/*
 * Extends Collator so that one comparator can order values of mixed runtime types. String
 * collation, keys, strength and decomposition go to a wrapped locale Collator. compare(Object,
 * Object) picks a rule from the first argument's type, then from the second's. Each rule's result
 * passes through adjust, so setting reversed flips the order. Pairs without a matching rule
 * compare as equal and return 0 without any reversal.
 */
package com.melrinia.ui;

import java.awt.Image;
import java.math.BigDecimal;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;

/**
 * <p>Description: Компаратор, способный сравнивать значения различных типов известных классов.</p>
 */

public class MixedTypeCollator extends Collator
{
    /**
     * Collator for the default or the given locale. Equality and hash code depend only on this
     * field, not on reversed.
     */
    protected Collator delegate;

    protected boolean reversed = false;

    public MixedTypeCollator()
    {
        this.delegate = Collator.getInstance();
    }

    public MixedTypeCollator(Locale locale)
    {
        this.delegate = Collator.getInstance(locale);
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }

    /**
     * Negates the sign when reversed is set, so 1 becomes -1 and 0 stays 0.
     */
    protected int adjust(int input)
    {
        return reversed ? -input : input;
    }

    public int compare(String source, String target)
    {
        return adjust(delegate.compare(source, target));
    }

    public int compare(Object arg1, Object arg2)
    {
        if (arg1 instanceof AlphaNumericValue)
        {
            // An AlphaNumericValue compared with any other type falls through to 0.
            if (arg2 instanceof AlphaNumericValue)
                return adjust(((AlphaNumericValue)arg1).naturalCompareTo((AlphaNumericValue)arg2));
        } else if (arg2 instanceof Image || arg1 instanceof Image)
        {
            // Two images are ordered by the difference of their hash codes. An image sorts after a
            // non-image value in either argument position.
            if (arg1 instanceof Image && arg2 instanceof Image)
                return adjust(((Image)arg1).hashCode() - ((Image)arg2).hashCode());
            if (arg1 instanceof Image)
                return adjust(1);
            if (arg2 instanceof Image)
                return adjust(-1);
        } else if (arg1 instanceof String)
        {
            if (arg2 instanceof String)
                return adjust(delegate.compare((String)arg1, (String)arg2));
            // A String meeting a Number collates the number's toString text, so the string "10"
            // against the number 9 compares as text, and "1" before "9" puts it first.
            if (arg2 instanceof Number)
                return adjust(delegate.compare((String)arg1, arg2.toString()));
            // An empty string sorts after a Date, and Date against an empty string gives -1 below
            // to match. A non-empty string against a Date ties at 0.
            if (arg2 instanceof java.util.Date && ((String)arg1).length() == 0)
                return adjust(1);
        } else if (arg1 instanceof Integer)
        {
            // Number pairs compare as doubles. For example, Integer 3 against Float 2.5 compares
            // 3.0 with 2.5 and gives a positive result.
            if (arg2 instanceof Number)
                return adjust(Double.compare(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue()));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof BigDecimal)
        {
            // Swapping the operands and negating gives the same order as arg1.compareTo(arg2).
            // Scale is ignored, so 1.0 and 1.00 tie. A BigDecimal against any other Number falls
            // through to 0.
            if (arg2 instanceof BigDecimal)
                return adjust(-1 * ((BigDecimal)arg2).compareTo((BigDecimal)arg1));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof Long)
        {
            if (arg2 instanceof Long)
            {
                // Long pairs compare exactly as longs, because large longs can map to the same
                // double.
                long l1 = ((Long)arg1).longValue();
                long l2 = ((Long)arg2).longValue();
                return adjust(l1 < l2 ? -1 : (l1 > l2 ? 1 : 0));
            }
            // A Long against any other Number type is compared through doubles.
            if (arg2 instanceof Number)
                return adjust(Double.compare(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue()));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof Float)
        {
            if (arg2 instanceof Number)
                return adjust(Double.compare(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue()));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof Byte)
        {
            if (arg2 instanceof Number)
                return adjust(Double.compare(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue()));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof Short)
        {
            if (arg2 instanceof Number)
                return adjust(Double.compare(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue()));
            if (arg2 instanceof String)
                return adjust(delegate.compare(arg1.toString(), (String)arg2));
        } else if (arg1 instanceof Boolean)
        {
            // false sorts before true. Equal booleans, and a Boolean against a non-Boolean, end at
            // 0.
            if (arg2 instanceof Boolean)
            {
                boolean b1 = ((Boolean)arg1).booleanValue();
                boolean b2 = ((Boolean)arg2).booleanValue();
                if (!b1 && b2) return adjust(-1);
                if (b1 && !b2) return adjust(1);
            }
        } else if (arg1 instanceof java.util.Date)
        {
            // Dates order by time, and equal dates fall through to 0.
            if (arg2 instanceof java.util.Date)
            {
                java.util.Date d1 = (java.util.Date)arg1;
                java.util.Date d2 = (java.util.Date)arg2;
                if (d1.before(d2)) return adjust(-1);
                if (d1.after(d2)) return adjust(1);
            } else if (arg2 instanceof String && ((String)arg2).length() == 0)
                return adjust(-1);
        }
        // Reached for equal values and for type pairs without a rule, for example two null
        // arguments.
        return 0;
    }

    /**
     * This and the string-only methods below call the wrapped collator directly, so unlike compare
     * they ignore reversed.
     */
    public CollationKey getCollationKey(String source)
    {
        return delegate.getCollationKey(source);
    }

    public boolean equals(String source, String target)
    {
        return delegate.equals(source, target);
    }

    public int getStrength()
    {
        return delegate.getStrength();
    }

    public void setStrength(int newStrength)
    {
        delegate.setStrength(newStrength);
    }

    public int getDecomposition()
    {
        return delegate.getDecomposition();
    }

    public void setDecomposition(int decompositionMode)
    {
        delegate.setDecomposition(decompositionMode);
    }

    public int hashCode()
    {
        return delegate.hashCode();
    }

    /**
     * Two instances are equal when their wrapped collators are equal; the reversed flag is not
     * compared.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof MixedTypeCollator)
        {
            MixedTypeCollator mtc = (MixedTypeCollator)obj;
            return delegate.equals(mtc.delegate);
        } else return false;
    }
}
