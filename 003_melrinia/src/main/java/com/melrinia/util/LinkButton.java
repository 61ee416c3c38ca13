/*
 * Swing button drawn as a text link: no border, no filled content area, rollover on and never
 * focusable, with active and disabled colours published as bound properties.
 */
package com.melrinia.util;

import java.awt.Color;

import javax.swing.JButton;

public class LinkButton extends JButton {
   private static final String uiClassId = "LinkButtonUI";
   private Color                activeColor;
   private Color                disabledColor;

   public LinkButton (String text) {
      super();
      setRolloverEnabled(true);
      setBorderPainted(false);
      setActiveColor(new Color(0, 0, 238));
      setDisabledColor(Color.BLACK);
      setContentAreaFilled(false);
      setText(text);
   }

   /**
    * UIManager looks up the look-and-feel delegate by this ID, so a UI must be registered under
    * it.
    */
   public String getUIClassID() {
      return uiClassId;
   }
   public boolean isFocusable() {
      return false;
   }
   public void setActiveColor(Color c) {
      Color old = activeColor;
      activeColor = c;
      // firePropertyChange sends no event when the old and new colours are equal and non-null.
      firePropertyChange("activeLinkColor", old, c);
      repaint();
   }
   public Color getActiveColor() {
      return activeColor;
   }
   public void setDisabledColor(Color c) {
      Color old = disabledColor;
      disabledColor = c;
      firePropertyChange("disabledLinkColor", old, c);
      // Repaints only while the button is disabled.
      if (!isEnabled()) {
         repaint();
      }
   }
   public Color getDisabledColor() {
      return disabledColor;
   }
}
