/*
 * Spells a decimal amount in words once, at construction, for toString to return. Subclasses
 * supply the number speller, translated words and unit names. An amount with a fractional part
 * becomes the whole part, its unit name, a translated "and", then the fraction with a name chosen
 * from its plural form and digit count.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The process of conversion amounts in decimal numbers in their names.
 */
public abstract class AmountToWords {
    private String text; // text translation number

    protected AmountToWords(BigDecimal value, int gender) {

        // Stripping trailing zeros decides the branch: 12.50 becomes 12.5, so a fraction of 5 with
        // scale 1 is spelled, while 12.00 becomes 12 with scale 0 and gets no fraction words.
        text = convert(value.stripTrailingZeros(), gender);
    }

    @Override
    public String toString() {
        return text;
    }

    /** transform of those. digits (money) to the full name */
    private String convert(BigDecimal value, int gender) {
        boolean negative = value.signum() == -1;
        if (negative) {
            value = value.negate();
        }
        RussianNumberSpeller fraction = null;
        int scale = 0;
        RussianNumberSpeller part;
        if (value.scale() > 0) {

            BigInteger scaledOne = BigDecimal.ONE.movePointRight(value.scale()).toBigInteger();
            // Example: 12.5 has unscaled value 125 and scale 1, so dividing by 10 gives whole part
            // 12 and fraction 5.
            BigInteger[] wholeAndFraction = value.unscaledValue().divideAndRemainder(scaledOne);
            part = makePart(wholeAndFraction[0]);
            fraction = makePart(wholeAndFraction[1]);
            scale = value.scale();
        } else {
            // A negative scale can appear after stripping zeros: 1200 becomes 12 with scale -3,
            // and multiplying by 10^3 restores 1200.
            BigInteger scaledOne = BigInteger.TEN.pow(-value.scale());
            part = makePart(value.unscaledValue().multiply(scaledOne));
        }
        StringBuilder result = new StringBuilder();
        if (negative) {
            result.append(translate("minus")).append(" ");
        }
        if ((fraction != null) && (scale > 0)) {
            // here the whole part is the money in a currency, and the fractional - in another
            result.append(part.toString(1));
            int wholePluralForm = part.getPluralForm();
            result.append(" ").append(scaleName(wholePluralForm)).append(" ").append(translate("and"))
                    .append(" ");
            int fractionPluralForm = fraction.getPluralForm();
            result.append(fraction.toString(1)).append(" ").append(fractionName(fractionPluralForm, scale));
        } else {
            result.append(part.toString(gender));
        }
        return result.toString();
    }

    protected abstract RussianNumberSpeller makePart(BigInteger value);

    protected abstract String translate(String str);

    protected abstract String scaleName(int scale);

    protected abstract String fractionName(int scale, int currScale);
}
