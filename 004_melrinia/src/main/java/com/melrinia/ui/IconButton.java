/*
 * A flat button that paints no content area, by default paints no border and never takes focus. It
 * derives rollover, pressed and dimmed disabled icons from a single icon. When it is built from an
 * Action, configurePropertiesFromAction copies the action's enabled state, tooltip and small icon.
 * The action's name is shown only if text display was requested.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

public class IconButton extends JButton {

    protected Color rolloverColor = null;
    protected Color defaultColor = null;
    protected Color pressedColor = null;

    /**
     * Read by configurePropertiesFromAction; each setText call sets it back to true.
     */
    private boolean textVisible = true;

    private Border rolloverBorder = new ButtonBorder(0);
    private Border defaultBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private Border pressedBorder = new ButtonBorder(1);

    public IconButton() {
        super();
        setRolloverEnabled(true);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusable(false);
    }

    /**
     * Создаёт кнопку по заданной иконке.
     * Для недоступного состояния создаётся приглушённая копия иконки.
     */
    public IconButton(Icon icon) {
        this();
        applyIcon(icon);
    }

    public IconButton(Action action) {
        this(action, false);
    }

    public IconButton(Action action, boolean showText) {
        // Must be set before setAction, because setAction calls configurePropertiesFromAction,
        // which decides there whether to show the action name.
        textVisible = showText;
        setAction(action);
        setRolloverEnabled(true);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusable(false);
    }

    protected void configurePropertiesFromAction(Action action) {
        setEnabled((action != null) ? action.isEnabled() : true);
        setToolTipText((action != null) ? (String)action.getValue(Action.SHORT_DESCRIPTION) : null);
        applyIcon((action != null) ? (Icon)action.getValue(Action.SMALL_ICON) : null);
        // When text is hidden it is cleared; otherwise the action name is used unless the client
        // property hideActionText is true.
        if (!textVisible) {
            setText("");
        } else {
            // Возможность скрытия текста кнопки действия
            Boolean hideActionText = (Boolean) getClientProperty("hideActionText");
            String s = (action != null
                    && (hideActionText == null || Boolean.FALSE.equals(hideActionText))) ?
                    (String) action.getValue(Action.NAME) : null;
            setText(s);
        }
        setFocusPainted(false);
    }

    private void applyIcon(Icon icon) {
        // A null icon leaves the current icons untouched.
        if (icon != null) {
            setIcon(icon);

            setRolloverIcon(new RolloverIcon(icon));

            setPressedIcon(new PressedIcon(icon, 1, 1));

            Icon disabledIcon;
            // An ImageIcon gets a grey-filtered copy of its image; any other icon is wrapped in
            // DisabledIcon. The same result also serves as the disabled-selected icon.
            if (icon instanceof ImageIcon) {
                KeepColorGrayFilter dimmer = new KeepColorGrayFilter(true, 80);
                disabledIcon = new ImageIcon(dimmer.createFilteredImage(((ImageIcon)icon).getImage()));
            } else {
                disabledIcon = new DisabledIcon(icon, 30.f);
            }
            setDisabledIcon(disabledIcon);

            setDisabledSelectedIcon(disabledIcon);
        }
    }

    protected void paintBorder(Graphics g) {
        // The constructors switch border painting off, so this draws only after
        // setBorderPainted(true). Pressed while armed uses the pressed border, armed alone uses
        // the rollover border, and otherwise an empty 2-pixel border is used.
        if (!isBorderPainted()) {
            return;
        }
        if (getModel().isPressed() && getModel().isArmed()) {
            pressedBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        } else if (getModel().isArmed()) {
            rolloverBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        } else {
            defaultBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Only the foreground is applied here; the rollover and pressed colours are just stored for
     * the getters.
     */
    public void setColors(Color fg, Color rc, Color pc) {
        setForeground(fg);
        rolloverColor = rc;
        pressedColor = pc;
    }

    public Color getRolloverColor() {
        return rolloverColor;
    }

    public Color getPressedColor() {
        return pressedColor;
    }

    public boolean isRolloverEnabled() {
        return true;
    }

    public void setText(String s) {
        textVisible = true;
        super.setText(s);
    }
}
