/*
 * Shows a month calendar in a Swing popup under a CalendarField's text field. openPopup builds the
 * panel, and init lays out a header and a 7x7 day grid, loads localized month and weekday names,
 * selects the given date (or today) at noon and renders it. refresh fills the grid for the month
 * of a date: computeDays gives the Monday-first list of day labels and findMonthRange gives where
 * the month sits in that list. navigate shifts the shown month or year and refreshes. The calendar
 * field is shared scratch state that refresh and navigate overwrite on each call.
 */
package com.melrinia.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class CalendarPopup extends JPanel
{
    /**
     * Shared by all popups; grayBorder frames the cell of the day of month taken from the
     * displayed date.
     */
    private static Border grayBorder = new LineBorder(Color.GRAY, 1);
    private static Border emptyBorder = new EmptyBorder(1, 1, 1, 1);

    private Date selectedDate;

    /**
     * The date whose month is on screen; navigate steps from it, while selectedDate stays the date
     * the popup opened with.
     */
    Date displayDate;
    private Date today;
    private boolean firstRender = true;

    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private JPanel daysGrid;
    private JLabel monthLabel;
    JLabel yearLabel;
    JTextField textField;
    CalendarField owner;

    Popup popup;

    AWTEventListener eventListener;

    static ResourceManager resources;

    /**
     * Places the popup one pixel right of the text field's screen x and just below the owner's
     * bottom edge. textField and owner are set only after construction, so init and the first
     * refresh cannot use them.
     */
    public static void openPopup(Date aDate, CalendarField owner)
    {
        CalendarPopup popup = new CalendarPopup(aDate);
        popup.popup = PopupFactory.getSharedInstance().
                getPopup(owner, popup,
                        owner.getTextField().getLocationOnScreen().x + 1,
                        owner.getLocationOnScreen().y + owner.getHeight());
        popup.textField = owner.getTextField();
        popup.owner = owner;
        popup.popup.show();
    }

    private CalendarPopup(Date aDate)
    {
        init(aDate);
    }

    private void init(Date aDate)
    {
        // buildUi must come first, and the bundle load below must finish before refresh, which
        // writes month and weekday names into the labels buildUi creates.
        buildUi(aDate);

        // Названия месяцев и дней недели берутся из ресурсов
        resources = ResourceManager.getInstance();
        resources.loadResourceBundle(CalendarPopup.class, "rc/PopupCalendar");

        today = new Date();

        if (aDate == null)
        {
            aDate = today;
        }
        calendar.setTime(aDate);
        // Pins the time of day to 12:00:00.000, so the selected date depends only on the day; a
        // null argument has already been replaced by today.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        selectedDate = calendar.getTime();
        refresh(selectedDate);

        // Registered on the default Toolkit, so it receives every mouse event dispatched in the
        // application, not only those on this panel.
        eventListener = new OutsideClickListener(this);
        Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK);
    }


    private void buildUi(Date aDate)
    {
        setLayout(new GridBagLayout());

        // календарик
        JPanel pnlCalendar = new JPanel();
        pnlCalendar.setLayout(new BoxLayout(pnlCalendar, BoxLayout.Y_AXIS));
        pnlCalendar.setBackground(AppConfig.getCurrent().getControlHighlight());
        pnlCalendar.setPreferredSize(new Dimension(200, 170));

        // One listener serves all four arrow labels (<<, <, >, >>), while the month and year
        // labels share a separate MonthLabelListener.
        PageNavigationListener dayListener = new PageNavigationListener(this);

        //  заголовок
        JPanel pnlHeader = new HeaderPanel(this);
        pnlHeader.setBackground(AppConfig.getCurrent().getMenuSelectedBackground());
        pnlHeader.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);

        JLabel l = new JLabel("<<");
        l.setPreferredSize(new Dimension(20, 20));
        l.addMouseListener(dayListener);
        l.setCursor(new Cursor(Cursor.HAND_CURSOR));
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setFont(new Font("Dialog", Font.PLAIN, 13));
        pnlHeader.add(l, gbc);
        l = new JLabel(" < ");
        l.setPreferredSize(new Dimension(20, 20));
        l.addMouseListener(dayListener);
        l.setCursor(new Cursor(Cursor.HAND_CURSOR));
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setFont(new Font("Dialog", Font.PLAIN, 13));
        // weightx 1 lets the single-arrow cell and the month/year panel take the spare width,
        // which pushes the right-hand arrows toward the east edge.
        gbc.weightx = 1;
        pnlHeader.add(l, gbc);

        JPanel pnlDate = new JPanel();                                    // Текущий месяц и год
        pnlDate.setOpaque(false);
        pnlDate.setLayout(new BoxLayout(pnlDate, BoxLayout.LINE_AXIS));
        pnlDate.add(Box.createHorizontalStrut(3));
        MonthLabelListener monthLbLListener = new MonthLabelListener(this);
        monthLabel = new JLabel();
        monthLabel.addMouseListener(monthLbLListener);
        monthLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        monthLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        monthLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
        pnlDate.add(monthLabel);
        pnlDate.add(Box.createHorizontalStrut(3));
        yearLabel = new JLabel();
        yearLabel.addMouseListener(monthLbLListener);
        yearLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        yearLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        yearLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
        pnlDate.add(yearLabel);
        pnlDate.add(Box.createHorizontalStrut(3));
        gbc.weightx = 1;
        pnlHeader.add(pnlDate, gbc);

        l = new JLabel(" > ");
        l.setPreferredSize(new Dimension(20, 20));
        l.addMouseListener(dayListener);
        l.setCursor(new Cursor(Cursor.HAND_CURSOR));
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setFont(new Font("Dialog", Font.PLAIN, 13));
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        pnlHeader.add(l, gbc);
        l = new JLabel(">>");
        l.setPreferredSize(new Dimension(20, 20));
        l.addMouseListener(dayListener);
        l.setCursor(new Cursor(Cursor.HAND_CURSOR));
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setFont(new Font("Dialog", Font.PLAIN, 13));
        gbc.weightx = 0;
        pnlHeader.add(l, gbc);

        pnlCalendar.add(pnlHeader);

        //  и наконец сам календарик
        add(Box.createVerticalStrut(3));
        daysGrid = new JPanel();
        // Seven rows of seven: one weekday header row and six week rows, which is the most any
        // month needs when laid out Monday first.
        daysGrid.setLayout(new GridLayout(7, 7));

        // пн-воскр.
        for (int i = 1; i <= 7; i++)
        {
            l = new JLabel();
            l.setPreferredSize(new Dimension(20, 20));
            // Placeholder digits only; refresh replaces them with the localized weekday names.
            l.setText(Integer.toString(i));
            l.setHorizontalAlignment(SwingConstants.CENTER);
            daysGrid.add(l);
        }

        // 42 cells cover six weeks; refresh leaves blank any cell past the end of the day list
        // computed for a month.
        for (int i = 1; i <= 42; i++)
        {
            l = new DayLabel(this, "");
            l.setPreferredSize(new Dimension(20, 20));
            l.setBorder(emptyBorder);
            l.setHorizontalAlignment(SwingConstants.CENTER);
            daysGrid.add(l);
        }

        pnlCalendar.add(daysGrid);

        pnlCalendar.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));

        setBackgroundRecursive(pnlHeader, AppConfig.getCurrent().getPrimaryControl());
        setBackgroundRecursive(daysGrid, AppConfig.getCurrent().getControlHighlight());

        GridBagConstraints cons = new GridBagConstraints();
        cons.weightx = 1;
        cons.weighty = 1;
        cons.fill = GridBagConstraints.BOTH;
        add(pnlCalendar);
    }

    /**
     * Every Swing component is a Container, so the recursion reaches each JLabel and nested panel;
     * the else branch only handles plain AWT components.
     */
    private void setBackgroundRecursive(Container container, Color aColor)
    {

        container.setBackground(aColor);
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof Container)
            {
                setBackgroundRecursive((Container) children[i], aColor);
            } else
            {
                children[i].setBackground(aColor);
            }
        }
    }

    /**
     * Makes aDate the displayDate and repaints the labels and cells. For cell i from 7 on, j = i -
     * 7 indexes the day list. Columns 5 and 6 (j % 7 > 4) are the weekend and are drawn red, or
     * pink when the day falls outside the month.
     */
    final void refresh(Date aDate)
    {
        calendar.setTime(aDate);
        displayDate = calendar.getTime();

        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        monthLabel.setText(resources.getString("calendar.month" + (calendar.get(Calendar.MONTH) + 1)));
        yearLabel.setText(String.valueOf(calendar.get(Calendar.YEAR)));

        List list = computeDays(calendar.getTime());
        // range holds the first and last index of the shown month's days in list. For example, a
        // 31-day month starting on a Wednesday puts two days of the previous month at list[0..1]
        // and gives range {2, 32}.
        int[] range = findMonthRange(list);

        Component[] cells = daysGrid.getComponents();
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < cells.length; i++)
        {
            if (!(cells[i] instanceof JLabel))
            {
                continue;
            }
            JLabel l = (JLabel) cells[i];

            // первая строка: дни недели
            if (i < 7)
            {
                l.setText(resources.getString("calendar.day" + (1 + i)));
                // Indexes 5 and 6 are the last two columns, which the Monday-first layout from
                // computeDays makes Saturday and Sunday.
                if (i > 4)
                {
                    l.setForeground(Color.RED);
                }
                continue;
            }

            // остальные строки - собственно дни
            int j = i - 7;
            String s = "";
            if (j < list.size())
            {
                s = (String) list.get(j);
            }

            l.setBackground(Color.WHITE);

            l.setText(s);
            if (j < range[0] || j > range[1])
            {
                l.setForeground(j % 7 > 4 ? new Color(255, 154, 156) : Color.GRAY);
                l.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            } else
            {
                l.setForeground(j % 7 > 4 ? Color.RED : Color.BLACK);
                l.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            // dayValue is the day of the month for in-month cells. With range[0] = 2, j = 2 gives
            // 1; earlier cells give 0 or less and later ones exceed the month length, so they
            // never match dayOfMonth or today's date.
            int dayValue = j - range[0] + 1;
            l.setName(Integer.toString(dayValue));

            l.setBorder(dayValue == dayOfMonth ? grayBorder : emptyBorder);

            if (today.get(Calendar.DAY_OF_MONTH) == dayValue &&
                    today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
            {
                l.setBackground(Color.ORANGE);
            }
            
            
            // refresh runs again on every navigate; without this guard, each month change would
            // stack another DaySelectListener on every cell.
            if (firstRender)
            {
                l.addMouseListener(new DaySelectListener(this));
            }
        }

        // После однократной отрисовки разрешение на добавление обработчика нажатий по дню сбрасывается 
        firstRender = false;

    }

    /**
     * Builds two-digit day strings from the Monday on or before the 1st of aDate's month through
     * the Sunday that closes the week holding its last day. The loop only stops on a multiple of
     * 7, so the list has 28, 35 or 42 entries.
     */
    private List computeDays(Date aDate)
    {

        Calendar c = Calendar.getInstance();
        c.setTime(aDate);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // end marks the 1st of the following month at aDate's time of day; stepping the month
        // forward and back returns c to the 1st.
        c.add(Calendar.MONTH, 1);
        long end = c.getTimeInMillis();
        c.add(Calendar.MONTH, -1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 1 and mapping Sunday's 0
        // to 7 gives Monday = 1, so stepping back today - 1 days lands on a Monday; a Wednesday
        // 1st gives 3 and steps back 2 days.
        int today = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (today == 0)
        {
            today = 7;
        }
        c.add(Calendar.DAY_OF_MONTH, 1 - today);

        List list = new ArrayList();
        String s;

        do
        {
            s = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            if (s.length() == 1)
            {
                s = "0" + s;
            }
            list.add(s);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        while (list.size() % 7 != 0 || c.getTimeInMillis() < end);

        return list;
    }

    /**
     * Returns the list indexes of the month's first and last day by finding each "01". With a
     * single "01" the list ends inside the month, so its last index is the last day. With two, the
     * second "01" opens the next month and the index before it is the last day; in the Wednesday
     * example, {2, 33} becomes {2, 32}.
     */
    private int[] findMonthRange(List aDayList)
    {

        int[] a = new int[2];
        int i = 0;
        for (int j = 0; j < aDayList.size(); j++)
        {
            if ("01".equals(aDayList.get(j)))
            {
                a[i++] = j;
            }
        }
        if (i == 1)
        {
            a[i] = aDayList.size() - 1;
        } else
        {
            a[i - 1]--;
        }
        return a;
    }

    /**
     * anAmount and aField go straight to Calendar.add, as with (-1, Calendar.MONTH) or (1,
     * Calendar.YEAR). Calendar clamps the day of month when the target month is shorter, and the
     * time is reset to noon as in init.
     */
    final void navigate(int anAmount, int aField)
    {
        calendar.setTime(displayDate);

        calendar.add(aField, anAmount);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        displayDate = calendar.getTime();

        refresh(displayDate);
    }

    /**
     * Draws a two-pixel frame: a lighter gray outline at the origin and a darker one offset by one
     * pixel.
     */
    @Override
    protected void paintBorder(Graphics g)
    {
        Color shadow = new Color(156, 154, 156);
        Color dark = new Color(99, 101, 99);

        g.setColor(shadow);
        g.drawRect(0, 0, getWidth(), getHeight());
        g.setColor(dark);
        g.drawRect(1, 1, getWidth(), getHeight());
    }

}
