/*
 * Spells out a BigInteger in Russian words and records the grammatical case that a noun counted by
 * it should take. The constructor runs toVerbalNumber once for each gender and caches both
 * strings, so the text is fixed at construction and toString only chooses one of them.
 * toVerbalNumber splits the number into base-1000 groups from the lowest up, asks groupToString
 * for each group's words plus its scale word, and prepends the result. While it handles the lowest
 * group it also sets entityCase, which getCase later returns. Construction throws
 * IllegalArgumentException when a nonzero group lies beyond the quadrillions.
 */
package com.melrinia.util;

import java.math.BigInteger;

/**
 * Класс для пропиcи чисел по правилам русского языка
 */

public class VerbalNumber
{
    /// Мужской род
    public static final int MALE_SORT = 0;
    /// Женский род
    public static final int FEMALE_SORT = 1;

    /// Именительный падеж
    public static final int NOMINITIVE_CASE = 0;
    /// Родительный падеж
    public static final int GENITIVE_CASE = 1;
    /// Винительный падеж
    public static final int ACCUSATIVE_CASE = 2;
    /// Предложный падеж
    public static final int PREPOSITIONAL_CASE = 3;

    /// Число 1000
    private static final BigInteger THOUSAND = new BigInteger("1000");

    /// Значение числа в виде BigInteger
    private BigInteger number;
    /// Литеральное значение числа при мужском роде
    private String maleValue;
    /// Литеральное значение числа при женском роде
    private String femaleValue;

    /// Падеж
    private int entityCase;

    /// Конструктор
    public VerbalNumber(String value)
    { this(new BigInteger(value)); }

    /// Конструктор
    public VerbalNumber(BigInteger number)
    {
        // number must be assigned first because both calls below read it. Each call also rewrites
        // entityCase, and both calls set the same value, since the case depends only on the digits
        // and not on the gender.
        this.number = number;
        maleValue = toVerbalNumber(MALE_SORT);
        femaleValue = toVerbalNumber(FEMALE_SORT);
    }

    /// Преобразование числа в его литеральную форму
    private String toVerbalNumber(int sort)
    {
        StringBuffer buffer = new StringBuffer();
        // Zero is handled before the group loop because the loop would produce an empty string:
        // groupToString returns nothing for a zero group. A noun counted by zero takes the
        // genitive.
        if(number.signum() == 0) {
            entityCase = GENITIVE_CASE;
            return "ноль";
        }

        // Делим число на группы цифр
        BigInteger[] divideres = number.divideAndRemainder(THOUSAND);
        BigInteger quotient = divideres[0];
        BigInteger remainder = divideres[1];

        // group is the scale index passed to groupToString: 0 for units, 1 for thousands, 2 for
        // millions and so on. It decides both the scale word and the gender of one and two.
        int group = 0;
        while(true) {
            // Words are inserted at position 0 because the groups arrive lowest first. For
            // example, 2021 with FEMALE_SORT first yields "двадцать одна " and then puts "две
            // тысячи " in front of it.
            int value = remainder.intValue();

            // Преобразуем группу цифр в строку
            buffer.insert(0, groupToString(value, group, sort));

            // Only the lowest group decides the noun's case. So 1000, whose lowest group is 0,
            // yields GENITIVE_CASE, and 1 000 001 yields NOMINITIVE_CASE.
            if(group == 0) {
                int tensDigit = (value%100)/10;
                int unitsDigit = value%10;

                // When the last two digits are 10–19 the case is always genitive, so 11 and 112
                // get GENITIVE_CASE even though they end in 1 or 2. Otherwise the last digit picks
                // the case: 1 gives NOMINITIVE_CASE, 2–4 give ACCUSATIVE_CASE, and any other digit
                // gives GENITIVE_CASE.
                if (tensDigit == 1) {
                    entityCase = GENITIVE_CASE;
                } else {
                    switch (unitsDigit) {
                        case 1:
                            entityCase = NOMINITIVE_CASE;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            entityCase = ACCUSATIVE_CASE;
                            break;
                        default:
                            entityCase = GENITIVE_CASE;
                            break;
                    }
                }
            }

            // Переходим к следующей группе
            divideres = quotient.divideAndRemainder(THOUSAND);
            quotient = divideres[0];
            remainder = divideres[1];

            group++;
            // The loop stops only when no digits remain above the current group, so a zero
            // remainder alone does not end it. For example, 1 000 000 passes through two empty
            // groups before group 2 produces "один миллион".
            if(quotient.signum() == 0 && remainder.signum() == 0)
                break;
        }

        // Each nonzero group's fragment ends with a space, and the lowest nonzero group's fragment
        // comes last, so trim removes the trailing space it leaves.
        return buffer.toString().trim();
    }

    /// Конвертер группы цифр
    private String groupToString(int doubleNumber, int doubleNumberClass, int sort)
    {
        // A zero group gives neither digit words nor a scale word, which is why 1 000 000 contains
        // no "тысяч". It also means the size check below is reached only for a nonzero group.
        if(doubleNumber == 0)
            return "";

        int tensDigit, unitsDigit;

        /// Буфер для построения строкового эквивалента группы цифр
        StringBuffer buffer = new StringBuffer(32);

        /// Сотни
        String hundred = "";
        // doubleNumber/100 is the hundreds digit of the group, and when it is 0 hundred stays
        // empty.
        switch(doubleNumber/100) {
            case 1:
                hundred = "сто ";
                break;
            case 2:
                hundred = "двести ";
                break;
            case 3:
                hundred = "триста ";
                break;
            case 4:
                hundred = "четыреста ";
                break;
            case 5:
                hundred = "пятьсот ";
                break;
            case 6:
                hundred = "шестьсот ";
                break;
            case 7:
                hundred = "семьсот ";
                break;
            case 8:
                hundred = "восемьсот ";
                break;
            case 9:
                hundred = "девятьсот ";
                break;
        }
        buffer.append(hundred);

        /// Десятки
        String deca = "";
        // tensDigit is kept for the units choice and the scale-word choice below. The values 0 and
        // 1 add no tens word here, because a tens digit of 1 is spelled together with the units as
        // ten to nineteen.
        switch(tensDigit = (doubleNumber%100)/10)
        {
            case 2:
                deca = "двадцать ";
                break;
            case 3:
                deca = "тридцать ";
                break;
            case 4:
                deca = "сорок ";
                break;
            case 5:
                deca = "пятьдесят ";
                break;
            case 6:
                deca = "шестьдесят ";
                break;
            case 7:
                deca = "семьдесят ";
                break;
            case 8:
                deca = "восемьдесят ";
                break;
            case 9:
                deca = "девяносто ";
                break;
        }
        buffer.append(deca);

        /// Единицы
        String units = "";
        unitsDigit = doubleNumber%10;
        // When the tens digit is 1, the units digit selects one of the words ten to nineteen,
        // which replace separate tens and units words.
        if(tensDigit == 1) {
            switch(unitsDigit)
            {
                case 0:
                    units = "десять ";
                    break;
                case 1:
                    units = "одиннадцать ";
                    break;
                case 2:
                    units = "двенадцать ";
                    break;
                case 3:
                    units = "тринадцать ";
                    break;
                case 4:
                    units = "четырнадцать ";
                    break;
                case 5:
                    units = "пятнадцать ";
                    break;
                case 6:
                    units = "шестнадцать ";
                    break;
                case 7:
                    units = "семнадцать ";
                    break;
                case 8:
                    units = "восемнадцать ";
                    break;
                case 9:
                    units = "девятнадцать ";
                    break;
            }
        }
        else {
            switch (unitsDigit) {
                case 1:
                    // The gender of one and two depends on the scale. Thousands (group 1) always
                    // take the feminine form, as in "одна тысяча". Higher scales always take the
                    // masculine form, as in "два миллиона". Only the lowest group follows the
                    // requested sort.
                    switch (doubleNumberClass) {
                        case 0:
                            units = (sort == MALE_SORT) ? "один " : "одна ";
                            break;
                        case 1:
                            units = "одна ";
                            break;
                        default:
                            units = "один ";
                            break;
                    }
                    break;
                case 2:
                    switch (doubleNumberClass) {
                        case 0:
                            units = (sort == MALE_SORT) ? "два " : "две ";
                            break;
                        case 1:
                            units = "две ";
                            break;
                        default:
                            units = "два ";
                            break;
                    }
                    break;
                case 3:
                    units = "три ";
                    break;
                case 4:
                    units = "четыре ";
                    break;
                case 5:
                    units = "пять ";
                    break;
                case 6:
                    units = "шесть ";
                    break;
                case 7:
                    units = "семь ";
                    break;
                case 8:
                    units = "восемь ";
                    break;
                case 9:
                    units = "девять ";
                    break;
            }
        }
        buffer.append(units);

        /// Тысячи и т.п.
        String doubleNumberClassVal = "";
        // The scale word agrees with the group's last two digits by the same rule used for
        // entityCase. For example, a group value of 21 gives тысяча, 3 gives тысячи, and 14 or 25
        // gives тысяч.
        switch(doubleNumberClass)
        {
            case 1:
                if(tensDigit == 1)
                    doubleNumberClassVal = "тысяч ";
                else {
                    switch(unitsDigit) {
                        case 1:
                            doubleNumberClassVal = "тысяча ";
                            break;
                        case 2:
                        case 3:
                        case 4:
                            doubleNumberClassVal = "тысячи ";
                            break;
                        default:
                            doubleNumberClassVal = "тысяч ";
                            break;
                    }
                }
                break;
            case 2:
                if(tensDigit == 1)
                    doubleNumberClassVal = "миллионов ";
                else {
                    switch (unitsDigit) {
                        case 1:
                            doubleNumberClassVal = "миллион ";
                            break;
                        case 2:
                        case 3:
                        case 4:
                            doubleNumberClassVal = "миллиона ";
                            break;
                        default:
                            doubleNumberClassVal = "миллионов ";
                            break;
                    }
                }
                break;
            case 3:
                if(tensDigit == 1)
                    doubleNumberClassVal = "миллиардов ";
                else {
                    switch (unitsDigit) {
                        case 1:
                            doubleNumberClassVal = "миллиард ";
                            break;
                        case 2:
                        case 3:
                        case 4:
                            doubleNumberClassVal = "миллиарда ";
                            break;
                        default:
                            doubleNumberClassVal = "миллиардов ";
                            break;
                    }
                }
                break;
            case 4:
                if(tensDigit == 1)
                    doubleNumberClassVal = "триллионов ";
                else {
                    switch (unitsDigit) {
                        case 1:
                            doubleNumberClassVal = "триллион ";
                            break;
                        case 2:
                        case 3:
                        case 4:
                            doubleNumberClassVal = "триллиона ";
                            break;
                        default:
                            doubleNumberClassVal = "триллионов ";
                            break;
                    }
                }
                break;
            case 5:
                if(tensDigit == 1)
                    doubleNumberClassVal = "квадриллионов ";
                else {
                    switch (unitsDigit) {
                        case 1:
                            doubleNumberClassVal = "квадриллион ";
                            break;
                        case 2:
                        case 3:
                        case 4:
                            doubleNumberClassVal = "квадриллиона ";
                            break;
                        default:
                            doubleNumberClassVal = "квадриллионов ";
                            break;
                    }
                }
                break;
            case 0:
                break;
            default:
                // Groups from index 6 up have no scale word, so any nonzero digit at 10^18 or
                // above ends here. The exception propagates out of the constructor.
                throw new IllegalArgumentException("number is too large");
        }
        buffer.append(doubleNumberClassVal);

        return buffer.toString();
    }

    /**
     * Returns the case computed during construction. It is always NOMINITIVE_CASE, GENITIVE_CASE
     * or ACCUSATIVE_CASE, never PREPOSITIONAL_CASE.
     */
    public int getCase()
    { return entityCase; }

    /// Числовое значение данного класса
    public BigInteger getNumber()
    { return number; }

    /// Эквивалент по умолчанию
    @Override
    public String toString()
    { return maleValue; }

    /// Эквивалент числа с указанием рода
    public String toString(int sort)
    {
        // Only MALE_SORT and FEMALE_SORT are accepted. The two cached strings differ only when the
        // lowest group ends in 1 or 2 and its tens digit is not 1; for example, 2 gives два or
        // две.
        switch(sort) {
            case MALE_SORT:
                return maleValue;
            case FEMALE_SORT:
                return femaleValue;
        }

        throw new IllegalArgumentException();
    }
}
