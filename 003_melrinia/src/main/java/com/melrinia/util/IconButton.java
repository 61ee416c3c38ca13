/*
 * A Swing button that shows only an icon, with no filled content area, and makes its rollover,
 * pressed and disabled icons from one base icon. When it is built from an Action,
 * configurePropertiesFromAction copies the action's enabled state, tooltip, icon and, if allowed,
 * its name. paintBorder picks a pressed, armed or empty border from the button model. The
 * constructors turn border painting off, so no border shows until setBorderPainted(true) is
 * called.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

public class IconButton extends JButton {
    
    /**
     * When false, configurePropertiesFromAction clears the text instead of showing the action's
     * name.
     */
    private boolean showActionText = true;

    private Border armedBorder = new ButtonBorder2(0);
    private Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private Border pressedBorder = new ButtonBorder2(1);
    
    protected Color rolloverColor = null;
    protected Color armedColor = null;
    protected Color pressedColor = null;

    public IconButton() {
        this.setRolloverEnabled(true);
        this.setBorderPainted(false);
        
        this.setContentAreaFilled(false);
    }
    
    public IconButton(Icon imageIcon) {
        this();
        
        this.setIconAndVariants(imageIcon);
    }

    public IconButton(Action a) {
        this(a, false);
    }

    public IconButton(Action a, boolean showActionText) {
        // This must be set before setAction, because setAction calls
        // configurePropertiesFromAction, which reads this flag.
        this.showActionText = showActionText;
        this.setAction(a);
        this.setRolloverEnabled(true);
        this.setBorderPainted(false);
        
        this.setContentAreaFilled(false);
    }
    
    /**
     * Only the rollover and pressed colors are stored here, and armedColor is left as it is.
     */
    public void setColors(Color normal, Color rollover, Color pressed) {
        setForeground(normal);
        rolloverColor = rollover;
        pressedColor = pressed;
    }
    
    @Override
    protected void configurePropertiesFromAction(Action a) {
        // Enabled state and tooltip come from the action
        this.setEnabled(a != null ? a.isEnabled() : true);
        this.setToolTipText(a != null ?
            ((String)a.getValue(Action.SHORT_DESCRIPTION)) : null);
        
        // Set image icon
        Icon icon = a != null ?
            ((Icon)a.getValue(Action.SMALL_ICON)) : null;
        // If the action has no icon, setIconAndVariants does nothing, so the icons set earlier
        // stay.
        setIconAndVariants(icon);
        
        if (!showActionText) {
            this.setText("");
        } else {
            // See if we're to hide the text (true if "hideActionText" set)
            Boolean hide = (Boolean)getClientProperty("hideActionText");
            // The text is hidden when there is no action, or when hideActionText holds any value
            // other than Boolean.FALSE.
            this.setText((a == null || (hide != null && !Boolean.FALSE.equals(hide))) ?
                null : (String)a.getValue(Action.NAME));
        }
        
        this.setFocusPainted(false);
    }
    
    private void setIconAndVariants(Icon i) {
        if (i != null) {
            this.setIcon(i);
            this.setRolloverIcon(new RolloverIcon(i));
            // The pressed icon is the same image shifted one pixel right and one pixel down, so it
            // looks pushed in.
            this.setPressedIcon(new OffsetIcon(i, 1, 1));
            
            Icon disabled = null;
            // Only ImageIcon gives access to an Image for the gray filter, so other icon types are
            // wrapped in AlphaIcon instead.
            if (i instanceof ImageIcon) {
                GrayImageFilter grayfilter = new GrayImageFilter(true, 80);
                disabled = new ImageIcon(grayfilter.toGrayImage(((ImageIcon)i).getImage()));
            } else {
                disabled =  new AlphaIcon(i, 30.0f);
            }
            this.setDisabledIcon(disabled);
            this.setDisabledSelectedIcon(disabled);
        }
    }
    
    @Override
    public boolean isRolloverEnabled(){
        // This returns true whatever setRolloverEnabled was given, so the rollover icon is always
        // used.
        return true;
    }
    
    @Override
    protected void paintBorder(Graphics g) {
        if (!isBorderPainted()) {
            return;
        }
        // The pressed border shows only while the button is still armed, that is, while the
        // pointer stays over it.
        if (getModel().isPressed() && getModel().isArmed()) {
            pressedBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        } else if (getModel().isArmed()) {
            armedBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        } else {
            emptyBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void setText(String text) {
        // Every call turns showActionText back on, including the empty-text call from
        // configurePropertiesFromAction.
        showActionText = true;
        super.setText(text);
    }
    
    public Color getRolloverColor() {
        return rolloverColor;
    }

    public Color getPressedColor() {
        return pressedColor;
    }
}
