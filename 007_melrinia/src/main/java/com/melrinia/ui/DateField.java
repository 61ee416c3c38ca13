/*
 * Date entry field for day.month.year text, with a calendar button embedded at its right edge.
 * Each setText revalidates the text. Invalid text makes the field non-interactive and gives it an
 * error border, and valid text restores the border captured at construction. The calendar button
 * is enabled only while the field is both enabled and editable.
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
import com.melrinia.util.GrayImageFilter;
import com.melrinia.util.LafBorders;

public class DateField
    extends FormattedTextField
{
   
    private CalendarField calendarButton=new CalendarField(this);
    private static ImageIcon calendarIcon,disabledCalendarIcon;
    private Border normalBorder;
    private boolean strict;

    public DateField()
    {
        super();
        calendarButton.setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        setFormat(new CharFormatter('.'));
        addCaretListener(new CaretForwarder(this));
        setColumns(10);
        // Captured before any error border is applied, so updateValidity can restore it.
        normalBorder=getBorder();
        add(calendarButton,BorderLayout.EAST);
        addFocusListener(new EmptyFieldCaretListener(this));
        // The icons are static, so the first instance loads them and every later instance reuses
        // them; the disabled icon is a gray copy of the normal one.
        if (calendarIcon == null)
        {
            calendarIcon = loadIcon("rc/calendar_inline.png");
            disabledCalendarIcon = new ImageIcon((new GrayImageFilter(true, 70)).toGrayImage(calendarIcon.getImage()));
        }
        calendarButton.setIcon(calendarIcon);
        calendarButton.setDisabledIcon(disabledCalendarIcon);
        addPropertyChangeListener(new EnabledChangeListener(this));
        updateButtonState();
    }

    private static ImageIcon loadIcon(String resourceName)
    {
        Image i;
        i = (new ImageHolder(DateField.class, resourceName)).getImage();
        return new ImageIcon(i);
    }

    /**
     * Always 100 by 26 pixels, whatever the column count set in the constructor.
     */
    public Dimension getPreferredSize()
    {return new Dimension(100,26);}

    final void updateButtonState()
    {
        calendarButton.setEnabled(isEnabled() && isEditable());
    }

    public boolean isStrict()
    {return strict;}

    public void setStrict(boolean strict)
    {this.strict=strict;}

    public FormattedTextField asTextField()
    {return this;}

    public void setPattern(String pattern)
    {}

    public String getPattern()
    {return "";}

    public void setText(String t)
    {
        super.setText(t);
        updateValidity();
    }

    /**
     * Empty text is valid only when strict is off. Otherwise the text needs exactly three
     * dot-separated integers: year from 1900 to 2100, month from 1 to 12, and a day within the
     * real length of that month. StringTokenizer drops empty tokens, so "1..2024" has two tokens
     * and fails. For example, "29.02.2023" fails because February 2023 has 28 days, while
     * "29.02.2024" passes.
     */
    private boolean isValidDate(String value)
    {
        StringTokenizer s;
        int day,month,year;
        if ((!strict) && (0 == value.length())) return true;
        s=new StringTokenizer(value,".");
        if (3 != s.countTokens()) return false;
        try
        {
            day=Integer.parseInt(s.nextToken());
            month=Integer.parseInt(s.nextToken());
            year=Integer.parseInt(s.nextToken());
        }
        catch (NumberFormatException e) {return false;}
        if ((year < 1900) || (year > 2100)) return false;
        if ((1 > month) || (12 < month)) return false;
        if ((1 > day) || (daysInMonth(year, month) < day)) return false;
        return true;
    }

    /**
     * Calendar months are zero-based, hence month-1; the day is set to 1 so the date cannot roll
     * into the next month before the maximum is read.
     */
    private int daysInMonth(int year,int month)
    {
        Calendar calendar=Calendar.getInstance();
        calendar.set(year,month-1,1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    final void updateValidity()
    {
        if (!isValidDate(getTextValue()))
        {
            setInteractive(false);
            setBorder((Border)LafBorders.getErrorBorder());
        }
        else
        {
            setInteractive(true);
            setBorder(normalBorder);
        }
    }

    /**
     * PropertyChangeSupport sends nothing when the old and new values are equal and non-null.
     */
    public void fireDateChanged(String old,String newValue)
    {
        firePropertyChange("date",old,newValue);
    }
}
