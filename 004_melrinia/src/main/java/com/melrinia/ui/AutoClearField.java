/*
 * A dd.MM.yyyy date text field with a calendar button laid inside its east edge. Each setText
 * re-validates the text through updateBorder, which switches between the border captured at
 * construction and an error border and records the result in the valid flag. The calendar icons
 * are static, so the first instance loads them and later instances reuse them. The button is
 * enabled only while the field is both enabled and editable.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

import com.melrinia.util.CalendarField;
import com.melrinia.util.LafBorders;

public class AutoClearField extends CommandTextField {
    /**
     * Shared by every instance and null until the first constructor runs, which also derives
     * disabledIcon from it.
     */
    private static ImageIcon icon;
    private static ImageIcon disabledIcon;
    /**
     * The calendar button sits inside the field on the east side of its BorderLayout.
     */
    private CalendarField button = new CalendarField(this);
    private Border defaultBorder;
    private boolean allowEmpty;
    private boolean valid = true;

    public AutoClearField() {
        button.setBorder (BorderFactory.createEmptyBorder ());
        setLayout(new BorderLayout ());

        setFormat (new DotDateFormat ('.')); 
        addCaretListener (new CaretUpdateListener (this));

        setColumns (10);
        // Captured after setup so updateBorder can restore the look-and-feel border once the text
        // becomes valid again.
        defaultBorder = getBorder ();
        add(button, BorderLayout.EAST);
        addFocusListener (new EmptyFieldFocusListener (this));

        if (icon == null) {
            String iconPath = "rc/calendar_inline.png";

            icon = loadIcon(iconPath);
            // The disabled image is a filtered copy of the enabled image, so both show the same
            // picture.
            disabledIcon = new ImageIcon(new KeepColorGrayFilter(true, 70).createFilteredImage(icon.getImage()));

        }

        button.setIcon(icon);
        button.setDisabledIcon(disabledIcon);
        addPropertyChangeListener (new FieldStateListener (this));
        updateEnabled();
    }

    private static ImageIcon loadIcon(String iconPath) {
	Image loaded = new ImageHolder (AutoClearField.class, iconPath).getImage();
        ImageIcon icon = new ImageIcon (loaded);

	return icon;
    }

    /**
     * A fixed 100 by 26 size, whatever the ten columns set in the constructor would give.
     */
    public Dimension getPreferredSize () {
        return new Dimension (100, 26);
    }

    final void updateEnabled () {
        button.setEnabled (isEnabled() && isEditable());
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public CommandTextField asTextField() {
        return this;
    }

    public void setFormatPattern(String format) {
    }

    public String getFormat2() {
        return "";
    }

    public void setText(String str) {
        super.setText (str);
        updateBorder ();
    }

    /**
     *  Checks a dd.MM.yyyy date with a year from 1900 to 2100.
     */
    private boolean isValidDate(String str) {
        // Without allowEmpty an empty string still fails, because it yields zero tokens below.
        if (allowEmpty && 0 == str.length()) {
            return true;
        }

        // StringTokenizer skips empty tokens, so consecutive or leading dots are ignored:
        // "01..02.2000" still counts as three parts.
        StringTokenizer tk = new StringTokenizer (str, ".");

        if (3 != tk.countTokens()) {
            return false;
        }

        int iDay=0;

        try {
            iDay = Integer.parseInt (tk.nextToken());
        }
        catch (NumberFormatException ex) {
            return false;
        }

        int iMonth=0;
        try {
            iMonth = Integer.parseInt (tk.nextToken());
        }
        catch (NumberFormatException ex) {
            return false;
        }

        int iYear=0;
        try {
            iYear = Integer.parseInt (tk.nextToken());
        }
        catch (NumberFormatException ex) {
            return false;
        }

        if ((iYear < 1900) || (iYear > 2100)) {
            return false;
        }

        if ((1 <= iMonth) && (12 >= iMonth)) {
            // For example 29.02.2000 passes because February 2000 has 29 days, while 29.02.1900
            // fails against a maximum of 28.
            if ((1 <= iDay) && (iDay <= maxDayOfMonth (iYear, iMonth))) {
                return true;
            }
        }

        return false;
    }

    private int maxDayOfMonth (int iYear, int iMonth) {
        Calendar cal = Calendar.getInstance ();
        // Calendar::JANUARY = 0 vs 1 in system, so iMonth-1
        cal.set (iYear, iMonth - 1, 1);

        return cal.getActualMaximum (Calendar.DAY_OF_MONTH);
    }

    /**
     *  Метод используется для установки внешнего вида поля
     *  Если поле валидно, то устанавливает рамку, которая была при создании компонента,
     *  иначе -- рамку ошибки
     */
    final void updateBorder () {

        // The valid flag and the border change together in each branch, so they never disagree
        // after this call.
        if (!isValidDate(getNormalizedText ())) {

            setValid(false);
            setBorder ((Border) LafBorders.getErrorBorder ()); 
        }
        else {
            setValid (true);
            setBorder (defaultBorder);
        }
    }

    public void fireDateChanged (String oldValue, String newValue) {
        // Standard property-change rules apply: no event is sent when both values are equal and
        // non-null.
        firePropertyChange ("date", oldValue, newValue);
    }
}
