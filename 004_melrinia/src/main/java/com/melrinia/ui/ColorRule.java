package com.melrinia.ui;

import com.melrinia.thesaurus.Thesaurus;

import java.awt.Color;
import java.util.Map;

/**
 *
 * <table>
 * <tr><td>key</td><td>table model value key for evaluation</td></tr>
 * <tr><td>prefix</td><td>key value to apply rule for</td></tr>
 * <tr><td>color</td><td>color to apply</td></tr>
 * <tr><td>propertyName</td><td>property name to apply</td></tr>
 * </table>
 */
public class ColorRule {
    private String key;
    private String prefix;
    private String propertyName;
    private Color defaultColor;
    protected Thesaurus thesaurus = null;

    public ColorRule(String key, String prefix, String color) {
        // The three-argument form always targets backgroundColor and uses no thesaurus.
        this (key, prefix, "backgroundColor", color, null);
    }

    public ColorRule(String key, String prefix, String propertyName, Thesaurus th) {
        this (key, prefix, propertyName, null, th);
    }

    public ColorRule(String key, String prefix, String propertyName, String color, Thesaurus th) {
        this.key = key;
        this.prefix = prefix;
        this.propertyName = propertyName;

        defaultColor = GuiUtils.parseColor (color);
        thesaurus = th;
    }

    /** Sets the rule's color on the cell property when the value under
     *  the key starts with the prefix; with a thesaurus the color is
     *  looked up by the value.
     */
    public void apply(TableCell cell, Map values) {
        Object val = values.get (key);

        if (val == null) {
            return;
        }

        String strValue = val.toString ();
        // assume we need to apply default here
        Color clr = defaultColor;

        // The thesaurus lookup replaces the default color. It runs even when the prefix does not
        // match.
        if (thesaurus != null) {
            clr = GuiUtils.parseColor ((String) thesaurus.findTopicItem ("COLOR", "ID", strValue));
        }

        if (strValue.startsWith (prefix)) {
            cell.setProperty (propertyName, clr);
        }
    }
}
