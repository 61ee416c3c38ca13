/*
 * Spells a whole number in Russian words. Both renderings are built once in the constructor.
 * formatGroups splits the value into three-digit groups from the lowest up, has spellTriplet spell
 * each group together with its scale word, and prepends the result. The first call uses masculine
 * endings for the lowest group and the second uses feminine ones. getForm selects between the two
 * texts, while getPluralForm reports the agreement class taken from the lowest group.
 */
package com.melrinia.ui;

import java.math.BigInteger;

/**
 * Прописывает длинные целые числа прописью.
 */

public class NumberToWords {

  /**
   * Gender of the lowest group: FORM_A gives один/два and FORM_B gives одна/две. The same values
   * are reused as plural-form codes.
   */
  public static final int FORM_A = 0;
  public static final int FORM_B = 1;

  /**
   * Selectors for getForm, where FORM_C picks the masculine text and FORM_D the feminine one.
   * FORM_E is the plural code for numbers ending in 2-4 outside the teens.
   */
  public static final int FORM_C = 0;
  public static final int FORM_D = 1;
  public static final int FORM_E = 2;
  public static final int FORM_F = 3;

  private static final BigInteger THOUSAND = new BigInteger("1000");

  private BigInteger value;
  private String text;
  private String altText;
  /**
   * Set as a side effect of formatGroups; both constructor calls derive it from the same value, so
   * the second call leaves it unchanged.
   */
  private int pluralForm;

  /**
   * Создаёт новый объект, сохраняет целое число и его текстовое представление.
   * @param value - значение.
   */
  public NumberToWords(String value) {
    // BigInteger parsing throws NumberFormatException for text that is not an integer.
    this(new BigInteger(value));
  }

  /**
   * Создаёт новый объект, сохраняет целое число и его текстовое представление.
   * @param value - значение.
   */
  public NumberToWords(BigInteger value) {
    super();
    this.value = value;
    text = formatGroups(FORM_A);
    altText = formatGroups(FORM_B);
  }

  /**
   * The parameter selects masculine or feminine wording for the lowest group only; higher groups
   * take their gender from their scale word.
   */
  private String formatGroups(int formA) {
    StringBuffer sb = new StringBuffer();
    BigInteger[] max;
    BigInteger integral;
    BigInteger fractional;

    // Zero is spelled as ноль and takes the FORM_B plural code, the same as numbers ending in 5-9.
    if (value.signum() == 0) {
      pluralForm = FORM_B;
      return "ноль";
    }
    max = value.divideAndRemainder(THOUSAND);
    integral = max[0];
    fractional = max[1];

    // Example 1021: the first split gives 1 and 21. Group 0 yields двадцать один and group 1
    // yields одна тысяча. The next split gives 0 and 0 and ends the loop, leaving одна тысяча
    // двадцать один.
    for (int i = 0; true; i++) {
      int code = fractional.intValue();
      String text = spellTriplet(code, i, formA);

      // Prepending keeps higher groups in front. A zero group contributes an empty string, so
      // 1000005 reads один миллион пять, with no тысяч.
      sb.insert(0, text);
      // Only the lowest group decides the plural code: teens and endings 0 or 5-9 give FORM_B,
      // ending 1 gives FORM_A, and endings 2-4 give FORM_E. For example, 112 gives FORM_B and 22
      // gives FORM_E.
      if (i == 0) {
        int ten = code % 100 / 10;
        int one = code % 10;

        if (ten == 1) {
          pluralForm = FORM_B;
        }
        else {
          switch (one) {
            case 1:
              pluralForm = FORM_A;
              break;
            case 2:
            case 3:
            case 4:
              pluralForm = FORM_E;
              break;
            default:
              pluralForm = FORM_B;
          }
        }
      }
      max = integral.divideAndRemainder(THOUSAND);
      integral = max[0];
      fractional = max[1];
      // The loop stops once both the quotient and this remainder are zero, that is, after the
      // highest nonzero group has been spelled.
      if (integral.signum() == 0 && fractional.signum() == 0) {
        break;
      }
    }

    // Every fragment ends with a space, so trimming removes the trailing one.
    return sb.toString().trim();
  }

  private String spellTriplet(int code, int triad, int formA) {
    // A zero group adds neither digits nor a scale word.
    if (code == 0) {
      return "";
    }
    StringBuffer buffer = new StringBuffer(32);
    int hundreds = code / 100;
    String text = "";
    switch (hundreds) {
      case 1:
        text = "сто ";
        break;
      case 2:
        text = "двести ";
        break;
      case 3:
        text = "триста ";
        break;
      case 4:
        text = "четыреста ";
        break;
      case 5:
        text = "пятьсот ";
        break;
      case 6:
        text = "шестьсот ";
        break;
      case 7:
        text = "семьсот ";
        break;
      case 8:
        text = "восемьсот ";
        break;
      case 9:
        text = "девятьсот ";
        break;
    }
    buffer.append(text);

    text = "";
    // A tens digit of 1 is spelled below together with the units as a teen word; a tens digit of 0
    // adds nothing.
    int ten = code % 100 / 10; // 2-9 or teen
    switch (ten) {
      case 2:
        text = "двадцать ";
        break;
      case 3:
        text = "тридцать ";
        break;
      case 4:
        text = "сорок ";
        break;
      case 5:
        text = "пятьдесят ";
        break;
      case 6:
        text = "шестьдесят ";
        break;
      case 7:
        text = "семьдесят ";
        break;
      case 8:
        text = "восемьдесят ";
        break;
      case 9:
        text = "девяносто ";
        break;
    }
    buffer.append(text);

    text = "";
    int one = code % 10; // 0-9
    if (ten == 1) {
      switch (one) {
        case 0:
          text = "десять ";
          break;
        case 1:
          text = "одиннадцать ";
          break;
        case 2:
          text = "двенадцать ";
          break;
        case 3:
          text = "тринадцать ";
          break;
        case 4:
          text = "четырнадцать ";
          break;
        case 5:
          text = "пятнадцать ";
          break;
        case 6:
          text = "шестнадцать ";
          break;
        case 7:
          text = "семнадцать ";
          break;
        case 8:
          text = "восемнадцать ";
          break;
        case 9:
          text = "девятнадцать ";
          break;
      }
    }
    else {
      switch (one) {
        case 1:
          // Group 1 counts thousands, a feminine noun, so it takes одна/две; higher groups count
          // masculine nouns and take один/два.
          switch (triad) {
            case 0:
              text = (formA == FORM_A) ? "один " : "одна ";
              break;
            case 1:
              text = "одна ";
              break;

            default:
              text = "один ";
          }
          break;
        case 2:
          switch (triad) {
            case 0:
              text = (formA == FORM_A) ? "два " : "две ";
              break;
            case 1:
              text = "две ";
              break;
            default:
              text = "два ";
          }
          break;
        case 3:
          text = "три ";
          break;
        case 4:
          text = "четыре ";
          break;
        case 5:
          text = "пять ";
          break;
        case 6:
          text = "шесть ";
          break;
        case 7:
          text = "семь ";
          break;
        case 8:
          text = "восемь ";
          break;
        case 9:
          text = "девять ";
          break;
      }
    }
    buffer.append(text);

    text = "";
    // The scale word agrees with the group: teens and endings 0 or 5-9 take the genitive plural, 1
    // takes the nominative singular, and 2-4 take the genitive singular, so 3 thousand reads три
    // тысячи. Group 0 gets no scale word.
    switch (triad) {
      case 1:
        if (ten == 1) {
          text = "тысяч ";
        }
        else {
          switch (one) {
            case 1:
              text = "тысяча ";
              break;
            case 2:
            case 3:
            case 4:
              text = "тысячи ";
              break;
            default:
              text = "тысяч ";
              break;
          }
        }
        break;
      case 2:
        if (ten == 1) {
          text = "миллионов ";
        }
        else {
          switch (one) {
            case 1:
              text = "миллион ";
              break;
            case 2:
            case 3:
            case 4:
              text = "миллиона ";
              break;
            default:
              text = "миллионов ";
              break;
          }
        }
        break;
      case 3:
        if (ten == 1) {
          text = "миллиардов ";
        }
        else {
          switch (one) {
            case 1:
              text = "миллиард ";
              break;
            case 2:
            case 3:
            case 4:
              text = "миллиарда ";
              break;
            default:
              text = "миллиардов ";
              break;
          }
        }
        break;
      case 4:
        if (ten == 1) {
          text = "триллионов ";
        }
        else {
          switch (one) {
            case 1:
              text = "триллион ";
              break;
            case 2:
            case 3:
            case 4:
              text = "триллиона ";
              break;
            default:
              text = "триллионов ";
              break;
          }
        }
        break;
      case 5:
        if (ten == 1) {
          text = "квадриллионов ";
        }
        else {
          switch (one) {
            case 1:
              text = "квадриллион ";
              break;
            case 2:
            case 3:
            case 4:
              text = "квадриллиона ";
              break;
            default:
              text = "квадриллионов ";
              break;
          }
        }
        break;
    }
    buffer.append(text);

    return buffer.toString();
  }

  public int getPluralForm() {
    return pluralForm;
  }

  public BigInteger getValue() {
    return value;
  }

  @Override
  public String toString() {
    return text;
  }

  /**
   * Only FORM_C and FORM_D are accepted; any other code, including FORM_E, throws
   * IllegalArgumentException.
   */
  public String getForm(int formC) {
    switch (formC) {
      case FORM_C:
        return text;
      case FORM_D:
        return altText;
      default:
        throw new IllegalArgumentException();
    }
  }
}
