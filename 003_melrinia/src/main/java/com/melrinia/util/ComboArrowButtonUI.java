/*
 * Paints the arrow button of a combo box. It fills the button with the window background, or a
 * fixed grey when disabled, then draws a vertical separator, then a centred arrow. The arrow is
 * drawn pressed while the popup is open, or while the button is enabled, armed and pressed.
 */
package com.melrinia.util;

import com.melrinia.ui.ChoiceButton;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Renderer кнопки с треугольничком для комбобокса
 */
public class ComboArrowButtonUI extends BasicButtonUI implements SwingConstants
{
   /**
    * Holds no per-component state, so createUI hands this one instance to every component.
    */
   private static final ComboArrowButtonUI INSTANCE = new ComboArrowButtonUI();

   public static ComponentUI createUI(JComponent x)
   {
      return INSTANCE;
   }

   public void paint(Graphics g, JComponent c)
   {
      final ColorUIResource cFieldFrame = MelriniaLookAndFeel.getWindowBackground();
      final Color cFieldFrameDis = new Color(0xDEDEDE);

      // One pixel wider and taller than the component, so the fill reaches past the right and
      // bottom edges.
      Rectangle r = new Rectangle(0, 0, c.getWidth()+1, c.getHeight()+1);
      if ( c.isEnabled() )
      {
         g.setColor(cFieldFrame);
      }
      else
      {
         g.setColor(cFieldFrameDis);
      }
      g.fillRect(r.x, r.y, r.width, r.height);

      // The cast limits this UI to ChoiceButton components; any other component throws
      // ClassCastException.
      ChoiceButton amcb = (ChoiceButton)c;
      JComboBox cb = amcb.getComboBox();
      SwingPainter.drawVerticalSeparator(g, r, cb.isPopupVisible());

      ButtonModel buttonModel = amcb.getModel();
      boolean pressed = cb.isPopupVisible() ||
         (buttonModel.isEnabled() && buttonModel.isArmed() && buttonModel.isPressed());

      // Moves the origin so that a box about 12 pixels square sits centred. For example, a 20x24
      // button gives r as 21x25, so the offsets are 4 and 6.
      int yOffs = r.height/2 - 6;
      int xOffs = r.width/2 - 6;
      r.x += xOffs;
      r.y += yOffs;

      SwingPainter.drawArrow(g, r, pressed, 5,
         new Color(0x4C4C4C), MelriniaLookAndFeel.getControlHighlight(), MelriniaLookAndFeel.getPrimaryControl(),
         true, new Insets(0, 2, -3, 0));
   }
}
