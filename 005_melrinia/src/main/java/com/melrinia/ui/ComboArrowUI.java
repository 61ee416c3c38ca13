/*
 * Paints the arrow button of a combo box. It fills the background, draws a vertical separator,
 * then draws a centered arrow that looks pressed while the popup is open or the button is being
 * pressed. One shared UI instance serves every button, which works because paint reads all its
 * state from the component passed in.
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

public class ComboArrowUI extends BasicButtonUI implements SwingConstants {

	private static final ComboArrowUI instance = new ComboArrowUI();

	public static ComponentUI createUI(JComponent component) {
		return instance;
	}

	@Override
	public void paint( Graphics g, JComponent component) {
		ChoiceButton button = (ChoiceButton) component;
		JComboBox box = button.getComboBox();

		// When the manager's recorded hash for this combo box differs from its identity hash, the
		// box is shrunk to zero size and nothing is painted.
		if (AppLookAndFeel.getSwingManager().identityHash(box) != System.identityHashCode(box)) {
			box.setSize(0, 0);
			return;
		}

		ColorUIResource col = AppLookAndFeel.getWindowBackground();
		Color border_color = new Color( 0xdedede );

		// The rectangle is one pixel wider and taller than the component.
		Rectangle paintRect = new Rectangle(0, 0, component.getWidth() + 1, component.getHeight() + 1);

		if (component.isEnabled()) {
			g.setColor(col);
			g.fillRect(paintRect.x, paintRect.y, paintRect.width, paintRect.height);
		}
		else {
			g.setColor(border_color);
			g.fillRect(paintRect.x, paintRect.y, paintRect.width, paintRect.height);
		}

		if (box.isPopupVisible()) {
			SwingPainter.drawVerticalSeparator(g, paintRect, true);
		}
		else {
			SwingPainter.drawVerticalSeparator(g, paintRect, false);
		}
		// For example, with the mouse held down on an enabled button, the model is armed and
		// pressed, so the arrow is drawn pressed even while the popup is closed.
		boolean flag = box.isPopupVisible() ||
				(button.getModel().isEnabled() && button.getModel().isArmed() && button.getModel().isPressed());
		// Offsets the arrow's origin to the middle of the rectangle. For a 20x16 button the
		// rectangle is 21x17, so x becomes 10-6=4 and y becomes 8-6=2.
		paintRect.x += paintRect.width / 2 - 6;
		paintRect.y += paintRect.height / 2 - 6;

		SwingPainter.drawArrow(g, paintRect, flag, 5,
				new Color( 0x4c4c4c ),
				AppLookAndFeel.getControlHighlight(), AppLookAndFeel.getPrimaryControl(),
				true, new Insets( 0, 2, -3, 0 ));
	}

}
