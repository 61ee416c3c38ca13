/*
 * Metal scroll pane UI that turns on highlighting in both scroll bars and puts a separator panel
 * in the lower-right corner. It puts the previous corner back on uninstall. The panel is light
 * gray, with a darker line along its top and left edges.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;
import java.awt.Graphics;

/**
 * UI панели прокрутки, подсвечивающий полосы прокрутки и заменяющий
 * нижний правый угол своей панелью.
 */
public class CornerScrollPaneUI extends MetalScrollPaneUI {

  private Component savedCorner;

  public static ComponentUI createUI(JComponent c) {
    // Creates a new instance for each scroll pane, because each one keeps its own saved corner.
    return new CornerScrollPaneUI();
  }

  public void installUI(JComponent c) {
    super.installUI(c);
    final JScrollPane scroll = (JScrollPane) c;
    savedCorner = scroll.getCorner(JScrollPane.LOWER_RIGHT_CORNER);

    // Both scroll bars must already use FlatScrollBarUI, or these casts throw ClassCastException.
    FlatScrollBarUI horizontalUI = (FlatScrollBarUI) scroll.getHorizontalScrollBar().getUI();
    horizontalUI.setHighlighted(true);

    FlatScrollBarUI verticalUI = (FlatScrollBarUI) scroll.getVerticalScrollBar().getUI();
    verticalUI.setHighlighted(true);

    JPanel separatorPanel = new SeparatorPanel(this);
    separatorPanel.setBackground(new Color(0xeeeeee));
    scroll.setCorner(JScrollPane.LOWER_RIGHT_CORNER, separatorPanel);
  }

  public void uninstallUI(JComponent c) {
    super.uninstallUI(c);
    ((JScrollPane) c).setCorner(JScrollPane.LOWER_RIGHT_CORNER, savedCorner);
  }

    static class SeparatorPanel extends JPanel {
    	SeparatorPanel(CornerScrollPaneUI panel) {
    		owner = panel;
    	}

    	final CornerScrollPaneUI owner;

    	public void paint(Graphics g) {
    		// The lines are drawn after the normal painting so that the background does not cover
    		// them.
    		super.paint(g);
    		final int x = 0;
    		final int y = 0;
    		final int width = getWidth();
    		final int height = getHeight();

    		g.setColor(new Color(0xcecece));
    		g.drawLine(x, y, width, y);
    		g.drawLine(x, y, x, height);
    	}
    }
}
