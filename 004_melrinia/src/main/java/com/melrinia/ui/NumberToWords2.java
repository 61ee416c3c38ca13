/*
 * Turns a non-negative whole number into English words by splitting it into groups of three
 * digits, starting from the lowest group. Each group is spelled out and given its scale word.
 * Groups are prepended so that the highest group comes first. The conversion runs once in the
 * constructor, and toString returns the stored text.
 */
package com.melrinia.ui;

import java.math.BigInteger;

/**
 * Преобразует строку с числом, записанным арабскими цифрами, в строку
 * - то же число, записанное прописью (по-английски).
 */

public class NumberToWords2 {
  private static final BigInteger THOUSAND = new BigInteger("1000");

  /**
   * Row 0 holds units, row 1 holds eleven to nineteen, and row 2 holds the tens; index 0 of each
   * row is empty, so a zero digit adds no word.
   */
  private static final String[][] WORDS = {
    {
      "", "one", "two", "three",
      "four", "five", "six", "seven",
      "eight", "nine"
    },
    {
      "", "eleven", "twelve", "thirteen",
      "fourteen", "fifteen", "sixteen", "seventeen",
      "eighteen", "nineteen"
    },
    {
      "", "ten", "twenty", "thirty",
      "forty", "fifty", "sixty", "seventy",
      "eighty", "ninety"
    }
  };

  /**
   * Each entry is indexed by a group's position counting from the lowest group, so named groups go
   * up to quadrillion.
   */
  private static final String SCALE_NAMES[] = {
    "", "thousand", "million", "billion",
    "trillion", "quadrillion"
  };

  private BigInteger value;

  private String text;

  public NumberToWords2(BigInteger value) {
    this.value = value;
    this.text = convert();
  }

  public NumberToWords2(String value) {
    this(new BigInteger(value));
  }

  private String convert() {
    StringBuffer sb = new StringBuffer();
    // Zero gives an empty string, not the word zero.
    if (value.signum() == 0) { // zero
      return "";
    }
    // Trace for 1234567: the first split gives remainder 567, then 234 with scale 1, then 1 with
    // scale 2. The result is "one million two hundred and thirty four thousand five hundred and
    // sixty seven".
    BigInteger[] dr = value.divideAndRemainder(THOUSAND);
    BigInteger remainder = dr[1];
    BigInteger quotient = dr[0];
    int scale = 0;
    do {
      sb.insert(0, chunkToWords(remainder.intValue(), scale));
      dr = quotient.divideAndRemainder(THOUSAND);
      remainder = dr[1];
      quotient = dr[0];
      scale++;
    } while ((quotient.signum() != 0) || (remainder.signum() != 0));
    // The trim removes the trailing space that each chunk leaves after its last word.
    return sb.toString().trim();
  }

  /**
   * Вызывается для каждой группы из трёх цифр
   * @param remainder кусочек числа для конвертации
   * @param scale номер разряда тысяч
   * @return группа, записанная словами
   */
  private String chunkToWords(int remainder, int scale) {
    // A zero group adds no words and no scale name, which is how "thousand" is left out of
    // 1000005.
    if (remainder == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer(32);
    String delim = "";
    int hundreds = remainder / 100;
    remainder %= 100;
    sb.append(WORDS[0][hundreds]);

    if (hundreds != 0) {
      sb.append(" hundred");
      if (remainder != 0) {// hundred and thirty
        sb.append(" and");
      }
      sb.append(" ");
    }
    int t = remainder / 10;
    if (t > 1) {
      sb.append(WORDS[2][t]).append(" ");
    }
    String word;
    // Teens need their own row: for 15, t is 1, so the word is WORDS[1][5] ("fifteen"). Exactly 10
    // uses "ten" from the tens row, and 40 gives "forty" with no unit word.
    if (t == 1) {
      if (remainder == 10) {
        word = WORDS[2][1];
      } else {
        word = WORDS[1][remainder % 10];
      }
    } else {
      word = WORDS[0][remainder % 10];
    }
    sb.append(word);
    if (word.length() != 0) {
      sb.append(" ");
    }
    // A scale word is added only for groups that are not zero, because zero groups return earlier.
    delim = SCALE_NAMES[scale];
    sb.append(delim);
    if (delim.length() != 0) {
      sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Always 0.
   */
  public int getDecimals() {
    return 0;
  }

  public BigInteger getValue() {
    return value;
  }

  public String toString() {
    return text;
  }
}
