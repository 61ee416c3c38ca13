package com.melrinia.util;

/**
 * A cell of a TableLayout grid: it reports the width it wants and takes the column's offset and
 * width the layout gives it.
 */
public interface LayoutCell2 {

    int getPreferredWidth();

    void setOffset(int offset);

    void setWidth(int width);

    void applyBounds();
}
