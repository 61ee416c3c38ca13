/*
 * Builds a popup panel for choosing a reporting period. It has a year bar with previous and next
 * arrows above a grid of cells for the whole year, the two halves, four quarters and twelve
 * months. The constructor places the popup just below the owner component, registers a global
 * mouse listener for clicks outside it, lays out the cells, applies the default year and creates
 * the Popup. Cells and listeners receive this panel and work through setYear, the shared calendar
 * and selection, and close. close hides the popup, removes the global listener and pushes a RESULT
 * response carrying the selection to the consumer.
 */
package com.melrinia.ui;

import com.melrinia.service.Consumer;
import com.melrinia.service.Response;
import com.melrinia.util.AppConfig;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class PeriodSelectorPopup extends JPanel {

    private static final String YEAR_NUM_KEY = "year_num";
    private static final String PERIOD_TYPE_KEY = "period_type";
    private static final String PERIOD_NUM_KEY = "period_num";
    private static final String YEAR_KEY = "year";
    private static final String HALFYEAR_KEY = "halfyear";
    private static final String QUARTER_KEY = "quarter";
    private static final String MONTH_KEY = "month";
    private static final String NEXT_LABEL = ">>";
    private static final String PREV_LABEL = "<<";

    /**
     * The static block registers the popup's text bundle once, when the class is loaded.
     */
    static ResourceManager resourceLoader = ResourceManager.getInstance();
    static {
        resourceLoader.addBundle(PeriodSelectorPopup.class, "rc.PopupPeriodSelector");
    }

    private Component owner;
    private Popup popup;
    private AWTEventListener outsideClickListener;
    /**
     * Holds the displayed year; only its YEAR field is set here.
     */
    Calendar calendar = Calendar.getInstance();
    Map selection;
    JLabel yearLabel;
    private JPanel periodPanel;
    private Consumer consumer;

    /**
     *
     * @param owner - родительский компонент, относительно которого ориентируется
     * всплывающий диалог
     * @param params - параметры по умолчанию
     * @param consumer - консьюмер, принимающий Response при выборе периода
     */
    public PeriodSelectorPopup(Component owner, Map params, Consumer consumer) {
        this.owner = owner;
        // The location comes from the owner's screen position, so the owner must be showing at
        // construction time.
        Point location = getPopupLocation();
        installClickListener();
        buildLayout();
        applyParams(params);
        // Needs yearLabel from buildLayout. It runs after applyParams so the label shows either
        // the year passed under YEAR_NUM_KEY or the current year.
        setYear(calendar.get(Calendar.YEAR));
        this.consumer = consumer;
        // The popup is created here but not shown; showPopup displays it.
        popup = PopupFactory.getSharedInstance().getPopup(owner, this,
                location.x, location.y);
    }

    public void showPopup() {
        popup.show();
    }

    private Point getPopupLocation() {
        Point location = owner.getLocationOnScreen();
        Dimension size = owner.getSize();
        // Aligns the popup's left edge with the owner and puts its top at the owner's bottom; for
        // example, an owner at (100,50) with height 24 gives (100,74).
        return new Point(location.x, location.y + size.height);
    }

    private void installClickListener() {
        outsideClickListener = new ClickOutsideListener(this);
        // Receives mouse events from the whole application until close removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClickListener,
                AWTEvent.MOUSE_EVENT_MASK);
    }

    private void buildLayout() {
        setLayout(new GridBagLayout());
        JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        main.setBackground(AppConfig.getCurrent().getControlHighlight());
        main.setPreferredSize(new Dimension(302, 168));
        main.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        JPanel bar = buildYearBar();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        main.add(bar, gbc);
        periodPanel = buildPeriodGrid();
        main.add(periodPanel);
        // Colours are applied after the children are added, so the recursive pass reaches every
        // nested cell.
        applyBackground(bar, AppConfig.getCurrent().getPrimaryControl());
        applyBackground(periodPanel, AppConfig.getCurrent().getControlHighlight());
        gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(main, gbc);
    }

    private JPanel buildYearBar() {
        MouseListener listener = new PageSelectorMouseListener(this);
        JPanel panel = new YearNavPanel(this);
        panel.setBackground(AppConfig.getCurrent().getMenuSelectedBackground());
        panel.setLayout(new GridBagLayout());
        GridBagConstraints cl = new GridBagConstraints();
        cl.insets = new Insets(2, 2, 2, 2);

        JLabel prevPage = new JLabel(PREV_LABEL);
        prevPage.addMouseListener(listener);
        prevPage.setPreferredSize(new Dimension(20, 20));
        prevPage.setCursor(new Cursor(Cursor.HAND_CURSOR));
        prevPage.setFont(new Font("Dialog", Font.PLAIN, 13));
        panel.add(prevPage, cl);

        yearLabel = new JLabel();
        yearLabel.addMouseListener(listener);
        yearLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        yearLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
        cl.weightx = 1;
        cl.anchor = GridBagConstraints.CENTER;
        panel.add(yearLabel, cl);

        JLabel nextPage = new JLabel(NEXT_LABEL);
        nextPage.addMouseListener(listener);
        nextPage.setPreferredSize(new Dimension(20, 20));
        nextPage.setCursor(new Cursor(Cursor.HAND_CURSOR));
        nextPage.setFont(new Font("Dialog", Font.PLAIN, 13));
        cl.weightx = 0;
        panel.add(nextPage, cl);

        return panel;
    }

    private JPanel buildPeriodGrid() {
        GridBagConstraints cl = new GridBagConstraints();
        cl.fill = GridBagConstraints.HORIZONTAL;
        cl.weightx = 1;

        // wc ends each row with REMAINDER, and bc adds a 2-pixel margin on top of that.
        GridBagConstraints wc = (GridBagConstraints) cl.clone();
        wc.gridwidth = GridBagConstraints.REMAINDER;

        GridBagConstraints bc = (GridBagConstraints) wc.clone();
        bc.insets = new Insets(2, 2, 2, 2);

        JPanel panel = new JPanel(new GridBagLayout());
        // Layout: the whole-year cell sits on top, then one row per half-year holds its cell and
        // its quarter-and-month grid.
        panel.add(new CalendarCell(this, YEAR_KEY, 1), bc);
        JPanel row = new JPanel(new GridBagLayout());
        panel.add(row, wc);
        row.add(new CalendarCell(this, HALFYEAR_KEY, 1), bc);
        row.add(buildPeriodButtons(true), bc);
        row = new JPanel(new GridBagLayout());
        panel.add(row, wc);
        row.add(new CalendarCell(this, HALFYEAR_KEY, 2), bc);
        row.add(buildPeriodButtons(false), bc);

        return panel;
    }

    private JPanel buildPeriodButtons(boolean firstHalf) {
        // A 4x2 grid filled row by row: the first row holds two quarters, then three rows hold
        // month pairs. The left column therefore holds the first quarter and its months, and the
        // right column the second.
        JPanel panel = new JPanel(new GridLayout(4, 2, 4, 4));
        for (int i = 1; i <= 4; i++) {
            if (i == 1) {
                int quarter = firstHalf ? i : (i + 2);
                panel.add(new CalendarCell(this, QUARTER_KEY, quarter));
                panel.add(new CalendarCell(this, QUARTER_KEY, quarter + 1));
            } else {
                // For the second half, i = 2 gives month 7 and its partner 10. Over i = 2..4 the
                // first half yields the pairs 1/4, 2/5 and 3/6.
                int month = firstHalf ? (i - 1) : (i - 1 + 6);
                panel.add(new CalendarCell(this, MONTH_KEY, month));
                panel.add(new CalendarCell(this, MONTH_KEY, month + 3));
            }
        }
        return panel;
    }

    /**
     * Рекурсивно устанавливает цвет фона
     * @param panel - контэйнер
     * @param color - цвет фона
     */
    private void applyBackground(Container panel, Color color) {
        panel.setBackground(color);
        Component[] nested = panel.getComponents();
        for (int i = 0; i < nested.length; i++) {
            // Nested containers are recursed into; any other component is coloured directly.
            if (nested[i] instanceof Container) {
                applyBackground((Container) nested[i], color);
            } else {
                nested[i].setBackground(color);
            }
        }
    }

    private void applyParams(Map params) {
        // Only YEAR_NUM_KEY is read; other keys are ignored, and a missing value keeps the current
        // year.
        if (params == null) return;

        if (params.get(YEAR_NUM_KEY) != null) {
            calendar.set(Calendar.YEAR, toInt(params.get(YEAR_NUM_KEY)));
        }
    }

    private int toInt(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof String) {
            // A non-numeric string makes Integer.valueOf throw NumberFormatException; types other
            // than Integer and String throw IllegalArgumentException.
            return Integer.valueOf((String) o).intValue();
        } else {
            throw new IllegalArgumentException("Значение \"" + o + "\" не является числом");
        }
    }

    void setYear(int year) {
        // Updates the calendar and the label together so they stay in step.
        calendar.set(Calendar.YEAR, year);
        yearLabel.setText(Integer.toString(year));
    }

    // Закрывает всплывающую панель и передаёт выбранный период консьюмеру
    final void close() {
        popup.hide();
        // Removing the global listener here stops it from outliving the popup.
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClickListener);
        if (consumer != null) {
            // The consumer receives the selection as it stands at this moment; with a null
            // consumer nothing is sent.
            consumer.push(new Response("RESULT", selection, "OK"));
        }
    }

    /**
     * Standalone demo: a frame with a button wired to ButtonActionListener, a text field and a
     * FieldValidator for that field.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 400);
        frame.setLocation(300, 200);
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        JButton b = new JButton("Show component");
        b.addActionListener(new ButtonActionListener(b));
        p.add(b);
        JTextField tf = new JTextField();
        p.add(tf);
        p.add(new FieldValidator(tf));
        frame.add(p);
        frame.setVisible(true);
    }
}
