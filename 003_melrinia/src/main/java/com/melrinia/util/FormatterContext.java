package com.melrinia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A printf-like mask for numbers, e.g. "%15.2f": text around the spec is kept; the flags '-'
 * (left-aligned), '0' (zero padding), '+' and ' ' (sign of a positive value) and ',' (digit groups)
 * are taken; the width pads the number; the scale is the number of digits after the point, -1 when
 * the mask gives none.
 */
public class FormatterContext {
    private String prefix = "";
    private String suffix = "";
    private int width;
    private int scale = -1;
    private boolean leftAlign;
    private boolean zeroPad;
    private boolean plusSign;
    private boolean spaceSign;
    private boolean grouping;

    public FormatterContext(String mask) {
        int i = mask.indexOf('%');
        if (i < 0) {
            prefix = mask;
            return;
        }
        prefix = mask.substring(0, i++);
        for (; i < mask.length() && "-0+ ,#".indexOf(mask.charAt(i)) != -1; i++) {
            switch (mask.charAt(i)) {
                case '-': leftAlign = true; break;
                case '0': zeroPad = true; break;
                case '+': plusSign = true; break;
                case ' ': spaceSign = true; break;
                case ',': grouping = true; break;
                default: break;
            }
        }
        int start = i;
        while (i < mask.length() && Character.isDigit(mask.charAt(i))) i++;
        if (i > start) width = Integer.parseInt(mask.substring(start, i));
        if (i < mask.length() && mask.charAt(i) == '.') {
            start = ++i;
            while (i < mask.length() && Character.isDigit(mask.charAt(i))) i++;
            scale = i > start ? Integer.parseInt(mask.substring(start, i)) : 0;
        }
        // The conversion letter, if any ("f", "d" ...), only closes the spec.
        if (i < mask.length() && Character.isLetter(mask.charAt(i))) i++;
        suffix = mask.substring(i);
    }

    public int getScale() {
        return scale;
    }

    public String format(BigDecimal value) {
        BigDecimal v = scale >= 0 ? value.setScale(scale, RoundingMode.HALF_UP) : value;
        String digits = v.abs().toPlainString();
        int point = digits.indexOf('.');
        String intPart = point < 0 ? digits : digits.substring(0, point);
        String fraction = point < 0 ? "" : digits.substring(point);
        int middle = prefix.length() + width + 2 * intPart.length() + 2;
        DualEndCharBuffer buf = new DualEndCharBuffer(this,
            middle + fraction.length() + suffix.length() + width + 1);
        buf.reset(middle);
        for (int k = intPart.length() - 1, n = 0; k >= 0; k--, n++) {
            if (grouping && n > 0 && n % 3 == 0) buf.prepend(',');
            buf.prepend(intPart.charAt(k));
        }
        buf.appendString(fraction);
        int length = buf.head - buf.tail;
        char sign = v.signum() < 0 ? '-' : plusSign ? '+' : spaceSign ? ' ' : 0;
        int pad = width - length - (sign != 0 ? 1 : 0);
        if (leftAlign) {
            if (sign != 0) buf.prepend(sign);
            buf.appendRepeated(' ', pad);
        } else if (zeroPad) {
            buf.prependRepeated('0', pad);
            if (sign != 0) buf.prepend(sign);
        } else {
            if (sign != 0) buf.prepend(sign);
            buf.prependRepeated(' ', pad);
        }
        buf.prependString(prefix);
        buf.appendString(suffix);
        return buf.toText();
    }
}
