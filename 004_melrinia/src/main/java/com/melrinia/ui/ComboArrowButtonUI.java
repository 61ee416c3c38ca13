/*
 * Paints a combo box's arrow button. It fills the background with the window colour, or a fixed
 * grey when disabled, draws a vertical separator, then draws an arrow shown pressed while the
 * popup is open or the button is held down.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The UI for the modern renderer of the combobox arrow button.
 */
public class ComboArrowButtonUI extends BasicButtonUI implements SwingConstants {

    /**
     * createUI ignores its argument and returns this one instance for every button, so the class
     * keeps no per-component state.
     */
    private static final ComboArrowButtonUI instance = new ComboArrowButtonUI();

    @SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent c) {
	return instance;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
	ChoiceButton b = (ChoiceButton) c;
	JComboBox comboBox = b.getComboBox();
	if (AppLookAndFeel.getSwingManager().identityHash(comboBox) != System.identityHashCode(comboBox)) {
	    comboBox.setSize(0, 0);
	    return;
	}

	// set the background
	ColorUIResource bg = AppLookAndFeel.getWindowBackground();
	Color disabledbg = new Color(0xDEDEDE);
	// Extends one pixel past the component's width and height.
	Rectangle r = new Rectangle(0, 0, c.getWidth() + 1, c.getHeight() + 1);
	if (c.isEnabled()) {
	    g.setColor(bg);
	    g.fillRect(r.x, r.y, r.width, r.height);
	} else {
	    g.setColor(disabledbg);
	    g.fillRect(r.x, r.y, r.width, r.height);
	}

	if (comboBox.isPopupVisible()) {
	    SwingPainter.drawVerticalSeparator(g, r, true);
	} else {
	    SwingPainter.drawVerticalSeparator(g, r, false);
	}

	boolean pressedState = comboBox.isPopupVisible()
		|| (b.getModel().isEnabled() && b.getModel().isArmed() && b.getModel().isPressed());

	// Moves the origin to six pixels left of and above the centre. For example, a 20x16 button
	// gives r 21x17, so x becomes 21/2-6=4 and y becomes 17/2-6=2.
	r.x += (r.width / 2) - 6;
	r.y += (r.height / 2) - 6;

	SwingPainter.drawArrow(g, r, pressedState, 5, new Color(0x4C4C4C),
		AppLookAndFeel.getControlHighlight(), AppLookAndFeel.getPrimaryControl(), true,
		new Insets(0, 2, -3, 0));
    }
}
