/*
 * A split button panel: the action's button fills the centre, and a drop-down arrow button on the
 * east opens a popup menu that addMenuItem fills. Both halves share one rollover listener. The
 * arrow's enabled state follows the main button; it is copied at construction and again on each
 * property change of the main button.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class MenuButton extends JPanel implements PropertyChangeListener {
    IconButton button;
    JButton arrowButton; 
    JPopupMenu popupMenu;

    public MenuButton(Action parentAction) {
        super(new BorderLayout());
        setOpaque(false);

        String actionCommand = (String) parentAction.getValue("ActionCommandKey");
        button = new IconButton(parentAction);
        ComponentAlignment.setMiddleAlign(button);

        RolloverMouseAdapter rollover = new RolloverMouseAdapter(this);
        button.addMouseListener(rollover);
        button.addPropertyChangeListener(this);

        ImageHolder icon = new ImageHolder(MenuButton.class, "rc/drop_down_arrow.gif");
        ImageIcon ii = new ImageIcon(icon.getImage());
        arrowButton = new IconButton(ii);
        ComponentAlignment.setMiddleAlign(arrowButton);
        arrowButton.addMouseListener(rollover);
        arrowButton.setEnabled(button.isEnabled());

        add(button, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);
        arrowButton.addActionListener(new PopupMenuOpener(this));

        popupMenu = new JPopupMenu();
        // The popup listener is attached once here, so items appended later need no extra wiring.
        popupMenu.addPopupMenuListener(new PopupRolloverListener(this));

    }

    public IconButton getButton() {
        return button;
    }

    public JMenuItem addMenuItem(Action action) {
        JMenuItem menuItem = new JMenuItem(action);
        popupMenu.add(menuItem);

        return menuItem;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Runs on every property change of the main button, so the arrow resyncs even on changes
        // unrelated to enabling.
        arrowButton.setEnabled(button.isEnabled());
    }
}
