/*
 * Builds a java.text.Format from a type name and a pattern whose fields are separated by
 * semicolons. Five names are recognised: date, text, fixed-text, number and amount. fixed-text
 * differs from text only by requiring the exact length.
 */
package com.melrinia.ui;

import java.text.Format;
import java.text.ParseException;
import java.util.StringTokenizer;

public class FormatFactory
{
    /**
     * Any other type throws IllegalArgumentException, and a null type throws NullPointerException
     * at the first equals.
     */
    public static Format createFormatter(String type, String pattern) throws ParseException, IllegalArgumentException
    {
        if (type.equals("date"))  return createDateFormat (pattern);
        if (type.equals("text"))  return createTextFormat (pattern,false);
        if (type.equals("fixed-text")) return createTextFormat(pattern,true);
        if (type.equals("number"))return createNumberFormat(pattern);
        if (type.equals("amount"))return createAmountFormat(pattern);

        throw new IllegalArgumentException("Formater with name "+type+" not found.");
    }

    /**
     * The pattern is "format;width": a trailing 'd' in the format becomes 'f', and the width
     * defaults to 15. For example, "%d;12" gives "%f" with 12. An empty pattern leaves format
     * empty, so charAt(-1) throws StringIndexOutOfBoundsException, and a non-numeric width throws
     * NumberFormatException.
     */
    private static Format createAmountFormat(String pattern) throws ParseException
    {
        String format;
        int c;
        StringTokenizer s=new StringTokenizer(pattern,";");
        format="";
        if (s.hasMoreTokens()) format=s.nextToken();
        c=15;
        if (format.charAt(format.length()-1)=='d') format=format.substring(0,format.length()-1)+"f";
        if (s.hasMoreTokens()) c=(new Integer(s.nextToken())).intValue();
        return new SpacedThousandsFormat(format,c);
    }

    /**
     * Parses the same way as the amount case, but the second field defaults to 0 and the result is
     * a BaseNumberFormat.
     */
    private static Format createNumberFormat(String pattern) throws ParseException
    {
        String format;
        int c;
        StringTokenizer s=new StringTokenizer(pattern,";");
        format="";
        if (s.hasMoreTokens()) format=s.nextToken();
        c=0;
        if (format.charAt(format.length()-1)=='d') format=format.substring(0,format.length()-1)+"f";
        if (s.hasMoreTokens()) c=(new Integer(s.nextToken())).intValue();
        return new BaseNumberFormat(format,c);
    }

    /**
     * The pattern must be exactly one character, which becomes the separator, for example "." for
     * day.month.year; any other length throws ParseException at offset 0.
     */
    private static Format createDateFormat(String pattern) throws ParseException
    {
        if (pattern.length()!=1) throw new ParseException("Данное правило не поддерживаетс date",0);
        return new CharFormatter(pattern.charAt(0));
    }

    /**
     * The pattern is "length;chars", and a leading "!" on chars inverts the mask. For example,
     * "20;!abc" gives length 20, chars "abc" and inverted matching. Empty tokens are skipped, so
     * ";abc" reads "abc" as the length and throws NumberFormatException.
     */
    private static Format createTextFormat(String pattern, boolean fixed) throws ParseException
    {
        StringTokenizer s;
        int length;
        boolean inverse;
        CharMaskFormat result;
        String elems;

        s=new StringTokenizer(pattern,";");
        length=0;
        elems="";
        if (s.hasMoreTokens()) length=Integer.parseInt(s.nextToken());
        if (s.hasMoreTokens()) elems=s.nextToken();
        inverse=elems.startsWith("!");
        if (inverse) elems=elems.substring(1);
        result=new CharMaskFormat(elems,length);
        result.setInverted(inverse);
        result.setStrictLength(fixed);
        return result;
    }
}
