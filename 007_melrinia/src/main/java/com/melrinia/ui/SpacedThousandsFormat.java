/*
 * Number format that puts a space between groups of three digits in the first run of digits of the
 * formatted text, and removes spaces after the parse position before parsing so that grouped text
 * reads back.
 */
package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.ParsePosition;

public class SpacedThousandsFormat extends BaseNumberFormat {
    public SpacedThousandsFormat(String pattern, int precision) {
        super(pattern, precision);
    }

    @Override
    public StringBuffer replaceChars(String value, StringBuffer toAppendTo, FieldPosition pos) {
        return insertGroupingSpaces(super.replaceChars(value, new StringBuffer(), pos), toAppendTo);
    }

    /**
     * Copies the text up to the first digit, then the first digit run with a space before each
     * remaining group of three, then the rest unchanged; "-1234567.89" becomes "-1 234 567.89",
     * since only the integer run is grouped.
     */
    private StringBuffer insertGroupingSpaces(StringBuffer source, StringBuffer target) {
        StringBuilder middlePart = new StringBuilder();
        int pos = 0;
        for (; pos < source.length(); pos++) {
            if (Character.isDigit(source.charAt(pos))) {
                break;
            }
            target.append(source.charAt(pos));
        }
        for (; pos < source.length(); pos++) {
            if (!Character.isDigit(source.charAt(pos))) {
                break;
            }
            middlePart.append(source.charAt(pos));
        }

        for (int i = 0; i < middlePart.length(); i++) {
            if (i != 0 && (middlePart.length() - i) % 3 == 0) {
                target.append(' ');
            }
            target.append(middlePart.charAt(i));
        }

        for (int i = pos; i < source.length(); i++) {
            target.append(source.charAt(i));
        }
        return target;
    }

    @Override
    public String parseTokenAt(String source, ParsePosition pos) {
        // Only the text from the parse index onward loses its spaces, so the prefix and the index
        // stay valid for the parent parser.
        String left = source.substring(0, pos.getIndex());
        String right = source.substring(pos.getIndex());

        // Удаляем пробелы из правой части строки
        right = right.replace(" ", "");

        return super.parseTokenAt(left + right, pos);
    }
}
