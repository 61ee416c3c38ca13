package com.melrinia.ui;

import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;

/**
 * Фильтр ввода даты в текстовом виде с точками (ДД.ММ.ГГГГ).<br>
 * Вставка, не содержащая цифр, отбрасывается. Получившийся текст разбивается на день,
 * месяц и год; день проверяется на вхождение в интервал 1..31, месяц - в интервал 1..12,
 * год - в интервал 1920..2037 (после ввода четырех цифр). Лишние цифры дня и месяца
 * переносятся в следующую часть даты. Некорректный ввод не применяется.<br>
 * При удалении точки внутри даты сохраняются.
 **/

public final class DateInputFilter extends DocumentFilter {
    public DateInputFilter() {
    }


    /**
     * Works out the whole resulting text first and only then what to write. Input with no digits
     * at all is dropped, so pasting "abc" or "." changes nothing.
     */
    public void insertString(FilterBypass fb, int offset,
                             String string, AttributeSet attr) throws BadLocationException {

        if (string == null || string.length() == 0 || extractDigits(string).length() == 0) {
            return;
        }
        // вначале определяется, что получится после вставки,
        // а затем то, что можно вставить
        int oldLen = fb.getDocument().getLength();
        final StringBuffer oldText = new StringBuffer(fb.getDocument().getText(0, oldLen));
        String targetText = "";
        String point = "";
        // остаток текста после позиции вставки
        String expectedText = oldText.substring(offset, oldText.length());

        // сформировать предполагаемый текст
        oldText.insert(offset, string);
        // Invalid text is rejected as a whole and the document stays unchanged. Example: "12.13"
        // fails because month 13 is above 12.
        String[] dateParts = splitDateParts(oldText);
        // The year is capped at four digits here. isValidYear only checks the range once the year
        // has all four digits.
        if (dateParts == null || dateParts[2].length() > 4 || !isValidDate(dateParts))
            return;

        // Rebuilds the text with normalised dots. Example: typing "3" after "12" gives "123",
        // which splits to "12" and "3" and is written back as "12.3".
        String s = joinDateParts(dateParts);
        // длина совпадающего хвоста старого и нового текста
        int lPos;
        // lPos counts the trailing characters shared by the rebuilt text and the text that stood
        // after the insertion point.
        for (lPos = 0; lPos < expectedText.length() && lPos < s.length(); lPos++) {
            char c = expectedText.charAt(expectedText.length() - lPos - 1);
            char c1 = (s.charAt(s.length() - lPos - 1));
            if (c != c1) {
                break;
            }
        }
        // Everything before the shared tail is replaced rather than patched, because digit
        // carrying can move characters to the left of the insertion point.
        fb.remove(0, oldLen - lPos);
        fb.insertString(0, s.substring(0, s.length() - lPos), attr);
    }

    public void replace(DocumentFilter.FilterBypass fb, int offset,
                        int length,
                        String string, AttributeSet attr) throws BadLocationException {
        // A replacement goes through the same dot-preserving removal and validating insertion as
        // separate edits.
        remove(fb, offset, length);
        insertString(fb, offset, string, attr);
    }

    public void remove(DocumentFilter.FilterBypass fb, int offset,
                       int length) throws BadLocationException {
        // одиночная точка не в конце текста не удаляется,
        // точки из удаляемого фрагмента вставляются обратно
        int oldLen = fb.getDocument().getLength();
        StringBuffer oldText = new StringBuffer(fb.getDocument().getText(0, oldLen));
        String textToDelete = oldText.substring(offset, offset + length);
        oldText.delete(offset, offset + length);
        // Deleting a lone dot anywhere but at the very end is ignored, so the DD.MM.YYYY layout
        // keeps its separators.
        if (textToDelete.equals(".") && offset != oldLen - 1) {
            return;
        }
        fb.remove(offset, length);
        String point = "";
        for (int i = 0; i < textToDelete.length(); i++) {
            if (textToDelete.charAt(i) == '.') {
                point += ".";
            }
        }
        int newLen = fb.getDocument().getLength();
        // Dots from a deleted range are put back at the deletion point. They are not put back when
        // the deletion reaches the tail of the text.
        if (point.length() > 0 && offset < newLen - 1) {
            fb.insertString(offset, point, SimpleAttributeSet.EMPTY);
        }

    }


    /**
     * Разбить набор цифр по точкам
     */
    private String[] splitDateParts(StringBuffer bufers) {
        final String[] parts = new String[]{"", "", ""};
        final String delimeters = ".";
        StringTokenizer tok = new StringTokenizer(bufers.toString(), delimeters, true);
        String previous = null;
        for (int idx = 0; idx < parts.length && tok.hasMoreTokens(); ) {
            String current = tok.nextToken();
            // Two dots in a row, or a leading dot, produce an empty part, so ".05" keeps day empty
            // and month "05".
            if (current.equals(".") && (previous == null || previous.equals("."))) {
                parts[idx] = "";
                idx++;

            } else {
                if (current.equals(".")) {
                } else {
                    parts[idx] = current.trim();
                    idx++;
                }
            }
            previous = current;
        }
        // Extra digits move into the next part. Example: "1205" becomes day "12" and month "05"; a
        // too-long month spills into the year.
        if (parts[0].length() > 2) {
            parts[1] = parts[0].substring(2) + parts[1];
            parts[0] = parts[0].substring(0, 2);
        }
        if (parts[1].length() > 2) {
            parts[2] = parts[1].substring(2) + parts[2];
            parts[1] = parts[1].substring(0, 2);
        }
        return parts;
    }

    /**
     * Проверить части на валидность значений
     *
     * @return true - день, месяц и год соответствуют диапазонам, на которые
     * они рассчитаны<P>
     * false проверка не пройдена
     */
    private boolean isValidDate(String[] dateParts) {
        if (
                isValidDayOrMonth(dateParts[0], 31) &&
                        isValidDayOrMonth(dateParts[1], 12) &&
                        isValidYear(dateParts[2], 1920, 2037)
                ) return true;
        return false;
    }


    private boolean isValidDayOrMonth(String s, int maxValue) {
        int val = 0;
        if (s.length() != 0) {
            try {
                val = (Integer.parseInt(s));
            } catch (NumberFormatException e) {
                return false;
            }
            // A single "0" is allowed as the start of "05", but "00", and values above maxValue,
            // are rejected. An empty part is valid.
            if (val == 0 && s.length() == 1 || val > 0 && val <= maxValue) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isValidYear(String s, int minValue, int maxValue) {
        int val = 0;
        // A year shorter than four digits (the length of minValue) is still being typed and is
        // accepted.
        if (s.length() == 0 || s.length() < ("" + minValue).length()) {
            return true;
        }
        try {
            val = (Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return false;
        }
        return val >= minValue && val <= maxValue;
    }


    /**
     * Объединить части в одну строку,
     * отделяя их точками.
     */
    private String joinDateParts(String[] dateParts) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(dateParts[0]);
        // A dot is written only when something follows, so "12" stays without a trailing dot.
        if (dateParts[1].length() > 0 ||
                dateParts[2].length() > 0) {
            buffer.append(".");
        }
        buffer.append(dateParts[1]);
        if (dateParts[2].length() > 0) {
            buffer.append(".");
        }
        buffer.append(dateParts[2]);
        return buffer.toString();
    }

    private String extractDigits(String str) {
        final StringBuffer sb = new StringBuffer();
        for (int pos = 0; pos < str.length(); pos++) {
            if (Character.isDigit(str.charAt(pos))) {
                sb.append(str.charAt(pos));
            }
        }
        return sb.toString();
    }

}
