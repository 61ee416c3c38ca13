/*
 * Lays out buttons in a panel, with FlowLayout by default, and keeps two lookups: one by
 * caller-given name and one by action command. As a PreferenceListener it enables or disables
 * buttons found by command when property-change events arrive. Its gradient background depends on
 * whether the panel was built for the NORTH or the SOUTH side, and it reports fixed 4-pixel
 * insets.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ButtonPanel extends JPanel implements PreferenceListener, SwingConstants {

    public final String ALIGNMENT_NAMES[] = {
        "CENTER", "NORTH", "LEFT", "SOUTH", "RIGHT"
    };
    private int alignment;
    private int gap;
    private Hashtable buttonsByCommand;
    private Hashtable buttonsByName;

    public ButtonPanel() {
        this("NORTH", "LEFT");
    }

    public ButtonPanel(String side) {
        this(side, "LEFT");
    }

    public ButtonPanel(String side, String align) {
        buttonsByCommand = new Hashtable();
        buttonsByName = new Hashtable();
        // Any side other than "NORTH", compared case-insensitively, becomes SOUTH. The align
        // argument must be non-null; values other than CENTER, RIGHT or LEADING fall back to
        // FlowLayout.LEFT.
        alignment = "NORTH".equalsIgnoreCase(side) ? NORTH : SOUTH;
        int flowAlignment = FlowLayout.LEFT;
        String upperAlign = align.toUpperCase();
        if("CENTER".equals(upperAlign))
            flowAlignment = FlowLayout.CENTER;
        else if("RIGHT".equals(upperAlign))
            flowAlignment = FlowLayout.RIGHT;
        else if("LEADING".equals(upperAlign))
            flowAlignment = FlowLayout.LEADING;
        setLayout(new FlowLayout(flowAlignment, 2, 0));
    }

    /**
     * Leaves alignment at 0, which is SwingConstants.CENTER, so paintComponent paints no gradient
     * for panels built this way.
     */
    public ButtonPanel(LayoutManager layoutmanager) {
        buttonsByCommand = new Hashtable();
        buttonsByName = new Hashtable();
        setLayout(layoutmanager);
    }

    public int getAlignment() {
        return alignment;
    }

    public int getGap() {
        return gap;
    }

    public void addButton(Component component, String name) {
        add(component);
        registerButton(component, name);
    }

    public void clearButtons() {
        removeAll();
        buttonsByName.clear();
        buttonsByCommand.clear();
    }

    /**
     * Only JButtons with a non-null action command go into the command map; a later button with
     * the same name or command replaces the earlier one.
     */
    public void registerButton(Component component, String name) {
        buttonsByName.put(name, component);
        if((component instanceof JButton) && ((JButton)component).getActionCommand() != null)
            buttonsByCommand.put(((JButton)component).getActionCommand(), component);
    }

    /**
     * Registers by name only, so propertyChange never enables or disables a button added this way.
     */
    public void addButton(Component component, String name, Object constraints) {
        add(component, constraints);
        buttonsByName.put(name, component);
    }

    public Object getButton(String name) {
        return buttonsByName.get(name);
    }

    @Override
    public Insets getInsets() {
        return new Insets(4, 4, 4, 4);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // When the property name matches a registered command, that button is enabled if the new
        // value is the string "enable" and disabled for any other value.
        if(hasPreference(propertychangeevent.getPropertyName()))
            setPreference(propertychangeevent.getPropertyName(), "enable".equals(propertychangeevent.getNewValue()));
    }

    /**
     * Expects a registered command: an unknown one gives null and a NullPointerException, which
     * propertyChange avoids by checking hasPreference first.
     */
    @Override
    public void setPreference(String command, boolean enabled) {
        ((JButton) buttonsByCommand.get(command)).setEnabled(enabled);
    }

    @Override
    public boolean hasPreference(String command) {
        return buttonsByCommand.containsKey(command);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if(alignment == NORTH)
            SwingPainter.fillGradient(graphics, new Rectangle(0, 0, getWidth(), getHeight()), 0xffededed, 0xfffdfdfd, 0);
        else if(alignment == SOUTH)
            SwingPainter.fillGradient(graphics, new Rectangle(0, 0, getWidth(), getHeight()), 0xffededed, 0xffdcdcdc, 0);
        else
            super.paintComponent(graphics);
    }
}
