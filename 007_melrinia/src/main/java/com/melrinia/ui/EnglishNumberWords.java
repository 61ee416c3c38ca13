/*
 * Spells a BigInteger in English by splitting it into three-digit groups, lowest first. Each group
 * is turned into words with its scale name and inserted at the front of the result. The text is
 * built once in the constructor and returned by toString.
 */
package com.melrinia.ui;

import java.math.BigInteger;

/** Преобразование {@link BigInteger целых чисел} в словесное представление
 * на английском в виде:
 * <pre>
 * 1 234 567 =&gt; one million two hundred and thirty four thousand
 *              five hundred and sixty seven
 * </pre>
 */
public class EnglishNumberWords {
  
  private static final BigInteger THOUSAND = new BigInteger("1000");
  /**
   * Row 0 holds units, row 1 the teens eleven to nineteen, and row 2 the tens; index 0 of each row
   * is empty, so a zero digit adds no word.
   */
  private static final String[][] WORD_TABLE = {
    {"", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"},
    {"", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"}, 
    {"", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"}};
  /**
   * Indexed by group position, with 0 for units and 1 for thousands, up to 5 for quadrillions.
   */
  private static final String[] SCALE_NAMES = 
    {"", "thousand", "million", "billion", "trillion", "quadrillion"};
  
  private BigInteger value;
  private String words;
  
  /** Создать словесное представление числа "value". */
  public EnglishNumberWords(String value) {
    this(new BigInteger(value));
  }

  /** Создать словесное представление числа "value". */
  public EnglishNumberWords(BigInteger value) {
    this.value = value;
    this.words = buildWords();
  }

  private String buildWords() {
    StringBuffer result = new StringBuffer();
    String hundreds;
    BigInteger v = value;
    BigInteger[] dr;
    BigInteger whole;
    BigInteger hull;
    int scale = 0;

    // Zero yields an empty string rather than any word.
    if (v.signum() == 0) {
      return "";
    }
    
    dr = v.divideAndRemainder(THOUSAND); 
    whole = dr[0]; 
    hull = dr[1];
    
    // For 1 234 567 the groups come out as 567, 234 and 1 with scales 0, 1 and 2, and each is
    // prepended, so the million group ends up first.
    do {
      hundreds = hundredsToWords(hull.intValue(), scale);
      result.insert(0, hundreds);
      dr = whole.divideAndRemainder(THOUSAND); 
      whole = dr[0]; 
      hull = dr[1];
      scale++;
    }
    while (whole.signum() != 0 || hull.signum() != 0);

    //умеренно ленивая обработка пробелов на границах разрядов
    return result.toString().trim(); 
  }
  
  private String hundredsToWords(int value, int scale) {
    // An all-zero group returns nothing, so 1 000 000 gets no empty "thousand" in the middle.
    if (value == 0) {
      return "";
    }
    
    StringBuffer result = new StringBuffer(32);
    int i = value / 100;
    int j = value % 100;
    String denom = "";
    
    result.append(WORD_TABLE[0][i]);
    if (i != 0) {
      result.append(" hundred");
      if (j != 0) {
          result.append(" and");
      }
      result.append(" ");
    }

    int k = j / 10;

    // Tens of 2 to 9 are written here; a tens digit of 1 is merged with the units below.
    if (k > 1) {
      result.append(WORD_TABLE[2][k]).append(" ");
    }

    int append_i = k;

    j = value % 10;

    // Example: for 215 k is 1 and the units are 5, giving "fifteen"; for 210 the units are 0,
    // giving "ten".
    if (append_i == 1) {
      denom = (j == 0) ? WORD_TABLE[2][1] : WORD_TABLE[1][j];
    }
    else {
      denom = WORD_TABLE[0][j];
    }

    result.append(denom);
    if (denom.length() != 0) {
      result.append(" ");
    }
    // Every non-empty group ends with a space, which is why buildWords trims the result.
    result.append(SCALE_NAMES[scale]);
    if (result.length() != 0) {
      result.append(" ");
    }

    return result.toString();
  }
  
  public int getPrecision() {
    return 0;
  }

  public BigInteger getValue() {
    return value;
  }

  @Override
  public String toString() {
    return words;
  }
}
