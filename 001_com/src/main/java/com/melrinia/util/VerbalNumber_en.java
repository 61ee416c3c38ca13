/*
 * Spells out a BigInteger in English words, built once in the constructor and returned by
 * toString. toVerbalNumber splits the number into base-1000 groups from the lowest up and prepends
 * the text that groupToString builds for each group from lookups in VERBAL_NUM and VERBAL_GROUP.
 * Zero yields an empty string.
 */
package com.melrinia.util;

import java.math.BigInteger;

/**
 * Класс для пропиcи чисел по правилам английского языка
 */

public class VerbalNumber_en
{

    /// Число 1000
    private static final BigInteger THOUSAND = new BigInteger("1000");

    /**
     * Each row is indexed by a digit. Row 0 gives the units, row 1 gives eleven to nineteen by
     * units digit, and row 2 gives the tens by tens digit, with ten at index 1. Index 0 is empty
     * in every row, so a zero digit adds nothing.
     */
    private static final String VERBAL_NUM[][] =
    {
        {
            "",
            "one",
            "two",
            "three",
            "four",
            "five",
            "six",
            "seven",
            "eight",
            "nine"
        },
        {
            "",
            "eleven",
            "twelve",
            "thirteen",
            "fourteen",
            "fifteen",
            "sixteen",
            "seventeen",
            "eighteen",
            "nineteen"
        },
        {
            "",
            "ten",
            "twenty",
            "thirty",
            "forty",
            "fifty",
            "sixty",
            "seventy",
            "eighty",
            "ninety"
        }
    };

    /**
     * These are scale words indexed by group number. Index 0 is empty, so the units group gets no
     * suffix.
     */
    private static final String VERBAL_GROUP[] =
    {
        "",
        "thousand",
        "million",
        "billion",
        "trillion",
        "quadrillion"
    };

    /// Значение числа в виде BigInteger
    private BigInteger number;
    /// Литеральное значение числа
    private String verbalValue;

    /// Конструктор
    public VerbalNumber_en(String value)
    { this(new BigInteger(value)); }

    /// Конструктор
    public VerbalNumber_en(BigInteger number)
    {
        this.number = number;
        verbalValue = toVerbalNumber();
    }

    /// Преобразование числа в его литеральную форму
    private String toVerbalNumber()
    {
        StringBuffer buffer = new StringBuffer();
        if(number.signum() == 0) {
            return "";
        }

        // Делим число на группы цифр
        BigInteger[] divideres = number.divideAndRemainder(THOUSAND);
        BigInteger quotient = divideres[0];
        BigInteger remainder = divideres[1];

        int group = 0;
        while(true) {
            int value = remainder.intValue();

            // Преобразуем группу цифр в строку
            buffer.insert(0, groupToString(value, group));

            // Переходим к следующей группе
            divideres = quotient.divideAndRemainder(THOUSAND);
            quotient = divideres[0];
            remainder = divideres[1];

            group++;
            if(quotient.signum() == 0 && remainder.signum() == 0)
                break;
        }

        return buffer.toString().trim();
    }

    /// Конвертер группы цифр
    private String groupToString(int doubleNumber, int doubleNumberClass)
    {
        if(doubleNumber == 0)
            return "";

        int hundreds = doubleNumber/100;
        int rest = doubleNumber%100;
        int tens;
        String verb;

        /// Буфер для построения строкового эквивалента группы цифр
        StringBuffer buffer = new StringBuffer(32);

        verb = VERBAL_NUM[0][hundreds];
        buffer.append(verb);
        if(hundreds != 0)
        {
            buffer.append(" hundred");
            if(rest != 0)
                buffer.append(" and");
            buffer.append(" ");
        }

        // Only tens digits 2–9 produce a separate tens word, because a tens digit of 1 is folded
        // into the word chosen next.
        if((tens = rest/10) > 1) {
            buffer.append(VERBAL_NUM[2][tens]);
            buffer.append(" ");
        }

        // For example, 115 has hundreds 1, tens 1 and units 5, so this picks fifteen after "one
        // hundred and ". 110 picks ten, and 105 picks five.
        verb = tens==1 ? (doubleNumber%10 == 0 ? VERBAL_NUM[2][1] : VERBAL_NUM[1][doubleNumber%10]) : VERBAL_NUM[0][doubleNumber%10];
        buffer.append(verb);
        if(verb.length() != 0)
            buffer.append(" ");

        String groupName = "";
        int groupClass = doubleNumberClass;
        // Groups past quadrillion get repeated quadrillion suffixes: group 6 becomes thousand
        // quadrillion, and group 10 becomes quadrillion quadrillion.
        while(groupClass > VERBAL_GROUP.length - 1) {
            groupName = groupName + " " + VERBAL_GROUP[VERBAL_GROUP.length - 1];
            groupClass -= VERBAL_GROUP.length - 1;
        }
        buffer.append(VERBAL_GROUP[groupClass] + groupName);
        if(buffer.length() != 0)
            buffer.append(" ");

        return buffer.toString();
    }

    /**
     * Always reports the nominative case, whatever the number.
     */
    public int getCase()
    { return VerbalNumber.NOMINITIVE_CASE; }

    /// Числовое значение данного класса
    public BigInteger getNumber()
    { return number; }

    /// Эквивалент по умолчанию
    @Override
    public String toString()
    { return verbalValue; }
}
