/*
 * Handles mouse input on the panels of a PeriodSelectorPopup. A click on a calendar cell stores
 * the chosen year and period in the popup's selection map and closes the popup. Entering and
 * leaving a panel changes its background to show a hover highlight.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JPanel;

class PeriodMouseListener extends MouseAdapter {

    private Color savedBackground;
    /**
     * Read from the theme singleton once, when the listener is constructed.
     */
    private Color hoverColor = AppMetalTheme.getInstance().getPrimaryControl();
    final PeriodSelectorPopup owner;

    PeriodMouseListener(PeriodSelectorPopup owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The class is compared exactly, so a subclass of CalendarCell is ignored just like any
        // other source.
        if (e.getSource().getClass() != CalendarCell.class) {
            return;
        }
        CalendarCell source = (CalendarCell) e.getSource();
        // A new map replaces the previous selection. The year comes from the popup's calendar, and
        // the period kind and index come from the clicked cell.
        owner.selection = new HashMap<>();
        owner.selection
                .put("year_num", new Integer(owner.calendar.get(Calendar.YEAR)));
        owner.selection.put("period_type", source.getKind());
        owner.selection
                .put("period_num", new Integer(source.getIndex()));
        owner.close();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Every component this listener is attached to must be a JPanel, or the cast throws
        // ClassCastException.
        JPanel source = (JPanel) e.getSource();
        // Only panels with a hand cursor are highlighted, and only they save their background
        // first.
        if (source.getCursor().getType() == Cursor.HAND_CURSOR) {
            savedBackground = source.getBackground();
            source.setBackground(hoverColor);
        }

    }

    @Override
    public void mouseExited(MouseEvent e) {
        JPanel source = (JPanel) e.getSource();
        // The background is set to whatever color the most recent hand-cursor entry saved; that
        // one field is shared by every panel using this listener.
        source.setBackground(savedBackground);
    }

}
