/*
 * Holds one text span's origin, width and line limit, plus public progress fields. The preview
 * engine's span method reads startIndex and prefix, and lowers maxLines by one for the duration of
 * a call.
 */
package com.melrinia.harver.print;

import java.awt.Point;

/**
 * Описатель контролируемого текста
 */
public class TextSpan {

    /**
     * Координаты левого верхнего угла области
     */

    public Point origin;
    public Number spanWidth;
    public Number maxLines;
    public int[] extents = new int[3];

    public int startIndex;
    public int pendingEnd = Integer.MAX_VALUE;
    public boolean overflowed;
    public String prefix;


    public TextSpan(Point o, Number s, Number ml) {
        origin = o;
        spanWidth = s;
        maxLines = ml;
    }

}
