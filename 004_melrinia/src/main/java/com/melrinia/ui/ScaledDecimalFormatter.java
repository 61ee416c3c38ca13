package com.melrinia.ui;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a decimal with a printf pattern such as "%1.4f" (a point as separator); the scale is the
 * number of fraction digits of the pattern, -1 when it names none.
 */
public class ScaledDecimalFormatter {

    private static final Pattern SCALE = Pattern.compile("\\.(\\d+)f");

    private final String pattern;
    private final int scale;

    public ScaledDecimalFormatter(String pattern) {
        this.pattern = pattern;
        Matcher m = SCALE.matcher(pattern);
        this.scale = m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public int getScale() {
        return scale;
    }

    public String format(BigDecimal value) {
        return String.format(Locale.US, pattern, value);
    }
}
