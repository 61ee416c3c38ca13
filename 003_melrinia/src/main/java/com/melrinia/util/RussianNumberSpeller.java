/*
 * Spells an integer as Russian words in both grammatical genders when it is built, and caches both
 * strings. spellNumber walks the value in three-digit groups from lowest to highest. It prepends
 * the words spellGroup makes for each group: hundreds, tens, units and a thousand, million,
 * billion or trillion word in the matching grammatical form. While spelling the lowest group it
 * also records which form a following noun should take, exposed through getPluralForm. localize is
 * a hook through which subclasses can replace words.
 */
package com.melrinia.util;

import java.math.BigInteger;

/**
 * Method toString() returns the spelled number written
 * in masculine gender.
 *
 */
public class RussianNumberSpeller
{
    /**
     * Gender codes passed to spellNumber and toString(int). toString(int) accepts only these two
     * values.
     */
    public static final int MASCULINE = 0;
    public static final int FEMININE = 1;

    /**
     * Codes for the form a noun following the number should take, chosen from the number's last
     * two digits.
     */
    public static final int PLURAL_FORM_ONE = 0; // 1
    public static final int PLURAL_FORM_TWO = 1;
    public static final int PLURAL_FORM_FEW = 2;
    public static final int PLURAL_FORM_MANY = 3;

    /**
     * Divisor that splits the value into three-digit groups.
     */
    private static final BigInteger THOUSAND = new BigInteger("1000");

    private BigInteger value;
    private String masculineText;
    private String feminineText;
    /**
     * Set as a side effect of spellNumber. Both constructor calls compute the same value, since it
     * depends only on value.
     */
    private int pluralForm;

    public RussianNumberSpeller(String value)
    {
        // Parses the text with BigInteger, so malformed input throws NumberFormatException before
        // any spelling is done.
        this(new BigInteger(value));
    }

    public RussianNumberSpeller(BigInteger value)
    {
        this.value = value;

        // Both texts are built eagerly, so the toString methods only return cached strings.
        masculineText = spellNumber(MASCULINE);
        feminineText = spellNumber(FEMININE);
    }

    private String spellNumber(int gender)
    {
        StringBuffer sb = new StringBuffer();

        // Zero is spelled as a single word without any groups. It gets PLURAL_FORM_TWO, like
        // values ending in 5 to 9, 0 or 11 to 19.
        if (value.signum() == 0)
        {
            pluralForm = PLURAL_FORM_TWO;

            return localize("ноль");
        }

        // The first remainder is the lowest group, and q carries the rest. For 21000 this gives q
        // = 21 and r = 0.
        BigInteger[] qr = value.divideAndRemainder(THOUSAND);
        BigInteger q = qr[0];
        BigInteger r = qr[1];
        int scale = 0;
        // A do-while, so the lowest group is always spelled. Tracing 21000: scale 0 spells nothing
        // for group 0. Then q = 0 and r = 21 keep the loop going, and scale 1 yields "двадцать
        // одна тысяча ". After that q and r are both zero and the loop stops.
        do
        {
            int group = r.intValue();
            // Groups arrive lowest first, so prepending keeps higher groups to the left of lower
            // ones.
            sb.insert(0, spellGroup(group, scale, gender));
            // Only the lowest group sets the noun form, because the noun follows the last digits.
            // An ending of 1 gives ONE, 2 to 4 gives FEW, and any other ending gives TWO.
            if (scale == 0)
            {
                int e = (group % 100 / 10);
                int f = (group % 10);

                // A tens digit of 1 means 10 to 19, which take PLURAL_FORM_TWO whatever the last
                // digit, e.g. 11 or 14.
                if (e == 1)
                {
                    pluralForm = PLURAL_FORM_TWO;
                }
                else
                {
                    switch (f)
                    {
                        case 1:
                            pluralForm = PLURAL_FORM_ONE;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            pluralForm = PLURAL_FORM_FEW;
                            break;
                        default:
                            pluralForm = PLURAL_FORM_TWO;
                            break;
                    }
                }
            }

            // Shifts to the next group. After the top group, q and r both become zero.
            qr = q.divideAndRemainder(THOUSAND);
            q = qr[0];
            r = qr[1];
            // scale counts groups: 0 is units, 1 thousands, 2 millions, 3 billions and 4
            // trillions.
            ++scale;
        }
        while (q.signum() != 0 || r.signum() != 0);
        // Every word carries a trailing space, and trim removes the last one. Empty groups add
        // nothing, so no extra spaces build up between words.
        return sb.toString().trim();
    }

    private String spellGroup(int value, int scale, int gender)
    {
        // An all-zero group adds no words, not even its scale word. So 1000000 is spelled "один
        // миллион", with nothing for its empty thousands group.
        if (value == 0)
        {
            return "";
        }

        StringBuffer sb = new StringBuffer(32);

        // a, b and c are the hundreds, tens and units digits of this group.
        int a = value / 100;
        String hundreds = "";
        switch (a)
        {
            case 1:
                hundreds = "сто ";
                break;
            case 2:
                hundreds = localize("двести ");
                break;
            case 3:
                hundreds = "триста ";
                break;
            case 4:
                hundreds = localize("четыреста ");
                break;
            case 5:
                hundreds = localize("пятьсот ");
                break;
            case 6:
                hundreds = localize("шестьсот ");
                break;
            case 7:
                hundreds = localize("семьсот ");
                break;
            case 8:
                hundreds = localize("восемьсот ");
                break;
            case 9:
                hundreds = localize("девятьсот ");
                break;
        }
        sb.append(hundreds);

        String tens = "";
        // A tens digit of 1 adds nothing here; the teen word is chosen from the units digit below.
        int b = (value % 100 / 10);
        switch (b)
        {
            case 2:
                tens = localize("двадцать ");
                break;
            case 3:
                tens = localize("тридцать ");
                break;
            case 4:
                tens = "сорок ";
                break;
            case 5:
                tens = localize("пятьдесят ");
                break;
            case 6:
                tens = localize("шестьдесят ");
                break;
            case 7:
                tens = localize("семьдесят ");
                break;
            case 8:
                tens = localize("восемьдесят ");
                break;
            case 9:
                tens = localize("девяносто ");
                break;
        }
        sb.append(tens);

        String units = "";
        int c = value % 10;
        // A teen replaces both the tens and units words with a single word, e.g. 15 gives
        // "пятнадцать ".
        if (b == 1)
        {
            switch (c)
            {
                case 0:
                    units = "десять ";
                    break;
                case 1:
                    units = localize("одиннадцать ");
                    break;
                case 2:
                    units = localize("двенадцать ");
                    break;
                case 3:
                    units = localize("тринадцать ");
                    break;
                case 4:
                    units = localize("четырнадцать ");
                    break;
                case 5:
                    units = localize("пятнадцать ");
                    break;
                case 6:
                    units = localize("шестнадцать ");
                    break;
                case 7:
                    units = localize("семнадцать ");
                    break;
                case 8:
                    units = localize("восемнадцать ");
                    break;
                case 9:
                    units = localize("девятнадцать ");
                    break;
            }
        }
        else
        {
            switch (c)
            {
                case 1:
                    // The form of "one" depends on what it counts. Scale 0 follows the requested
                    // gender, scale 1 pairs with the feminine word for thousand, and higher scales
                    // use the masculine form.
                    switch (scale)
                    {
                        default:
                            units = "один ";
                            break;
                        case 0:
                            units = (gender == MASCULINE) ? "один " : "одна ";
                            break;
                        case 1:
                            units = "одна ";
                            break;
                    }
                    break;
                case 2:
                    // Applies the same gender rule to "two" as the case above applies to "one".
                    switch (scale)
                    {
                        default:
                            units = "два ";
                            break;
                        case 1:
                            units = localize("две ");
                            break;
                        case 0:
                            units = (gender == MASCULINE) ? "два " : localize("две ");
                            break;
                    }
                    break;
                case 3:
                    units = "три ";
                    break;
                case 4:
                    units = localize("четыре ");
                    break;
                case 5:
                    units = localize("пять ");
                    break;
                case 6:
                    units = localize("шесть ");
                    break;
                case 7:
                    units = localize("семь ");
                    break;
                case 8:
                    units = localize("восемь ");
                    break;
                case 9:
                    units = localize("девять ");
                    break;
            }
        }
        sb.append(units);

        String scalePower = "";
        // The scale word agrees with the group's last two digits in the same way as the noun form.
        // A teen ending takes the many form, 1 the singular, 2 to 4 the few form, and other
        // endings the many form. For group 21 at scale 1, c = 1 picks "тысяча ".
        switch (scale)
        {
            case 1:
                if (b == 1)
                {
                    scalePower = localize("тысяч ");
                }
                else
                {
                    switch (c)
                    {
                        case 1:
                            scalePower = localize("тысяча ");
                            break;
                        case 2:
                        case 3:
                        case 4:
                            scalePower = localize("тысячи ");
                            break;
                        default:
                            scalePower = localize("тысяч ");
                            break;
                    }
                }
                break;
            case 2:
                if (b == 1)
                {
                    scalePower = localize("миллионов ");
                }
                else
                {
                    switch (c)
                    {
                        case 1:
                            scalePower = localize("миллион ");
                            break;
                        case 2:
                        case 3:
                        case 4:
                            scalePower = localize("миллиона ");
                            break;
                        default:
                            scalePower = localize("миллионов ");
                            break;
                    }
                }
                break;
            case 3:
                if (b == 1)
                {
                    scalePower = localize("миллиардов ");
                }
                else
                {
                    switch (c)
                    {
                        case 1:
                            scalePower = localize("миллиард ");
                            break;
                        case 2:
                        case 3:
                        case 4:
                            scalePower = localize("миллиарда ");
                            break;
                        default:
                            scalePower = localize("миллиардов ");
                            break;
                    }
                }
                break;
            case 4:
                if (b == 1)
                {
                    scalePower = localize("триллионов ");
                }
                else
                {
                    switch (c)
                    {
                        default:
                            scalePower = localize("триллионов ");
                            break;
                        case 1:
                            scalePower = localize("триллион ");
                            break;
                        case 2:
                        case 3:
                        case 4:
                            scalePower = localize("триллиона ");
                            break;
                    }
                }
                break;
        }
        sb.append(scalePower);

        return sb.toString();
    }

    public int getPluralForm()
    {
        // Set during construction from the value's final digits, so it is ready as soon as the
        // object exists.
        return pluralForm;
    }

    public BigInteger getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Masculine is the default spelling.
        return masculineText;
    }

    public String toString(int gender)
    {
        switch (gender)
        {
            case MASCULINE:
                return masculineText;
            case FEMININE:
                return feminineText;
            default:
                // Any gender code other than MASCULINE or FEMININE is rejected.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Override to perform L10N
     */
    protected String localize(String s)
    {
        // Returns the word unchanged by default. An override must keep each trailing space,
        // because that space is all that separates the concatenated words.
        return s;
    }

}
