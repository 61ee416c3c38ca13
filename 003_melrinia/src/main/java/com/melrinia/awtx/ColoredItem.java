/*
 * Pairs an arbitrary value with a display color and an optional label, ordering and printing items
 * by the wrapped value alone.
 */
package com.melrinia.awtx;

import java.awt.Color;

public class ColoredItem implements Comparable
{
    private Object value;
    private Color color;
    private String label;

    public ColoredItem (Object o, Color c)
    {
        value = o;
        color = c;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue (Object o)
    {
        value = o;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor (Color c)
    {
        color = c;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel (String s)
    {
        label = s;
    }

    /**
     * A ColoredItem argument is unwrapped to its value first; a null argument sorts below any
     * non-null value, a null value sorts below any non-null argument, and two non-Comparable
     * non-null values compare equal.
     */
    public int compareTo (Object o)
    {
        if (o instanceof ColoredItem) {
            o = ((ColoredItem)o).value;
        }
        if (value instanceof Comparable) {
            Comparable val = (Comparable)value;
            return (o == null) ? 1 : val.compareTo (o);
        }
        else if (value == null) {
            return (o == null) ? 0 : -1;
        }
        else {
            return (o == null) ? 1 : 0;
        }
    }

    public String toString()
    {
        return value.toString();
    }
}
