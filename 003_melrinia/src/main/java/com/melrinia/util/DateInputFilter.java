package com.melrinia.util;

import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;

/**
 * Фильтр ввода дат формата DD.MM.YEAR.<br><br>
 * Заметим, что при подключении фильтра к существующему документу, его значение
 * должно быть предварительно приведено к виду, соответствующему <i>маске ввода</i>
 * DD.MM.YEAR.
 */
public final class DateInputFilter extends DocumentFilter {

  /**
   * Вставляет заданную <code>text</code> в <code>fb</code> с позиции
   * <code>offset</code>. Вставка выполняется в том случае, если фрагмент текста
   * содержит цифры, а так же соответствует требованиям к дате: 
   * день 31, месяц 12, год из диапазона 1920-2037 годов.
   * @param fb текст, в который производится вставка
   * @param offset позиция, с которой производится вставка
   * @param text вставляемый текст
   * @param attr аттрибуты вставляемого текста
   */
  public void insertString(FilterBypass fb, int offset, String text,
      AttributeSet attr) throws BadLocationException {

    // Если str не задана, или не содержит чисел, выходим
    if (text == null || text.length() == 0 || extractDigits(text).length() == 0) {
      return;
    }

    // The whole document is rebuilt and checked on every insert, not only the inserted piece.
    int dLength = fb.getDocument().getLength();

    StringBuffer sb = new StringBuffer(fb.getDocument().getText(0, dLength));

    String tail = "";
    String insOp = "";
    String[] date = null;

    // The text after the caret is remembered so its matching end can be trimmed from the rebuilt
    // date.
    tail = sb.substring(offset, sb.length());

    sb.insert(offset, text);

    date = splitDate(sb);

    if (date == null) {
      return;
    }

    // проверим длину года и корректность дня, месяца, года
    if (date[2].length() <= 4) {
      if (isValidDate(date)) {

        insOp = joinDate(date);

        int i = 0;

        // Counts how many trailing characters of the new date already equal the old tail. For
        // example, inserting "1" at 0 into ".05.2020" gives tail ".05.2020" and the date
        // "1.05.2020", so only "1" is inserted.
        while ( i < tail.length() && i < insOp.length() &&
            tail.charAt(tail.length() - i - 1) == insOp.charAt(insOp.length() -
            i - 1)) {
          i++;
        }

        // Everything except the end that matches the old tail is cleared before the date is
        // reinserted, so that end stays in place.
        fb.remove(0, dLength - i);

        // Вставляем дату без окончания, совпадающего с прежним хвостом,
        // чтобы курсор остался после вставленного текста
        fb.insertString(0, insOp.substring(0, insOp.length() - i), attr);
      }
    }
  }

  /**
   * Заменяет <code>length</code> символов, начиная с <code>offset</code>
   * @param offset позиция, с которой начинается замена
   * @param length длина заменяемого текста
   * @param text замещаемый текст
   * @param attr аттрибуты замещаемого текста
   * @throws BadLocationException
   */
  public void replace(FilterBypass fb, int offset, int length, String text,
                      AttributeSet attr) throws BadLocationException {
    // A replace is split into a remove followed by an insert, so both keep the dots of the mask.
    remove(fb, offset, length);
    insertString(fb, offset, text, attr);
  }
  
  /**
   * На месте удаляемого текста остаются точки.
   *
   * @see javax.swing.text.DocumentFilter#remove(javax.swing.text.DocumentFilter.FilterBypass, int, int)
   */
  public void remove(FilterBypass fb, int offset, int length) throws
      BadLocationException {
    
    int docLength = fb.getDocument().getLength();
    StringBuffer sb = new StringBuffer(fb.getDocument().getText(0, docLength));
    
    // удаляемый текст
    String dStr = sb.substring(offset, offset + length);
    
    sb.delete(offset, offset + length);
      
    // одиночную точку не в конце не удаляем
    if (dStr.equals(".") && offset != docLength - 1) {
      return;
    }
    
    fb.remove(offset, length);
    
    // строка точек
    String dots = "";
    for (int i = 0; i < dStr.length(); i++) {
      if (dStr.charAt(i) == '.') {
        dots = dots + ".";
      }
    }
    
    int newLength = fb.getDocument().getLength();
    
    // вставляем только, если не последняя позиция
    if (dots.length() > 0 && offset < newLength - 1) {
      // Only the separators that were deleted are put back, keeping day, month and year fields in
      // place; at the end of the text they are dropped.
      fb.insertString(offset, dots, SimpleAttributeSet.EMPTY);      
    }      
  }


  /**
   * Разбивает текст на составляющие его подстроки, в итоге получаем
   * значения формата DD.MM.YEAR, т.е. <br><code>date[0] == DD, <br>
   * date[1] == MM, <br>
   * date[2] == YEAR</code>
   * @param text разбираемый текст
   * @return массив подстрок из значений дней, месяцев и лет
   */
  private String[] splitDate(StringBuffer text) {

    String[] date = new String[] {
        "", "", ""};
    StringTokenizer st = new StringTokenizer(text.toString(), ".", true);

    // индекс текущей подстроки
    int ind = 0;
    String token = null;
    String prevToken = null;

    // Tokens beyond the third field are ignored.
    while (ind < date.length && st.hasMoreTokens()) {
      token = st.nextToken();
      if (token.equals(".") && (prevToken == null || prevToken.equals("."))) {
        // встречен ".", сейчас
        //    1. на первой позиции
        //    2. еще одна точка подряд
        // считаем, что это пустая подстрока
        date[ind] = "";
        ind++;
      }
      else if (!token.equals(".")) {
        date[ind] = token.trim();
        ind++;
      }
      prevToken = token;
    }
    // Если день больше 2 символов:
    if (date[0].length() > 2) {
      // Digits typed past two in the day spill into the month. For example, "1205" becomes day
      // "12" and month "05".
      date[1] = date[0].substring(2) + date[1];
      date[0] = date[0].substring(0, 2);
    }

    // Если месяц больше 2 символов:
    if (date[1].length() > 2) {
      date[2] = date[1].substring(2) + date[2];
      date[1] = date[1].substring(0, 2);
    }
    return date;
  }

  /**
   * Проверяет корректность даты
   * @param date проверяемая дата в формате массива из дня, месяца и года
   * @return <code>true</code> если день, месяц и год корректны
   */
  private boolean isValidDate(String date[]) {
    return isValidDayOrMonth(date[0], 31) && isValidDayOrMonth(date[1], 12) &&
        isValidYear(date[2], 1920, 2037);
  }

  /**
   * Проверяет корректность дня или месяца. Для месяца <code>maxDayOrMonth = 12</code>,
   * для дня <code>maxDayOrMonth = 31</code>
   * @param dayOrMonth день или месяц
   * @param maxDayOrMonth максимально возможный день или месяц
   * @return <code>true</code>, если день или месяц корректен,
   * для пустого символа всегда <code>true</code>
   */
  private boolean isValidDayOrMonth(String dayOrMonth, int maxDayOrMonth) {
    boolean result = true;
    int day = 0;
    if (dayOrMonth.length() != 0) {
      // A field with any character other than a digit makes parseInt throw and is rejected.
      try {
        day = Integer.parseInt(dayOrMonth);
      } catch (NumberFormatException e) {
        return false;
      }
      // A single "0" is accepted so a value such as "05" can be typed one digit at a time.
      result = (day == 0 && dayOrMonth.length() == 1) ||
          // Учитывается случай, когда месяц/день  однозначное число
          day > 0 && day <= maxDayOrMonth;
    }
    return result;
  }

  /**
   * Проверяет год в заданных границах. Год, содержащий меньше цифр,
   * чем нижняя граница, не проверяется.
   * @param year проверяемый год
   * @param yearLowBound нижняя граница года
   * @param yearUpBound верхняя граница года
   * @return <code>true</code> если год лежит в указанном диапазоне
   */
  private boolean isValidYear(String year, int yearLowBound, int yearUpBound) {
    boolean result = true;
    int yearInt = 0;
    if (year.length() != 0 &&
        // неполный год не проверяется
        year.length() >= ("" + yearLowBound).length()) {
      try {
        yearInt = Integer.parseInt(year);
      } catch (NumberFormatException e) {
        return false;
      }
      result = yearInt >= yearLowBound && yearInt <= yearUpBound;
    }
    return result;
  }

  /**
   * Склеиваем date в строку "DD.MM.YEAR"
   * @param date массив из дня, месяца и года
   * @return полученная дата в формате
   */
  private String joinDate(String[] date) {
    StringBuffer sb = new StringBuffer();
    sb.append(date[0]);
    // A dot is written only when a later field is present, so "12" is not given a trailing dot.
    if (date[1].length() > 0 || date[2].length() > 0) {
      sb.append(".");
    }
    sb.append(date[1]);
    if (date[2].length() > 0) {
      sb.append(".");
    }
    sb.append(date[2]);
    return sb.toString();
  }

  /**
   * Извлекает из строки все цифры
   * @param s заданная строка
   * @return строка чисел
   */
  private String extractDigits(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (Character.isDigit(s.charAt(i))) {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }
}
