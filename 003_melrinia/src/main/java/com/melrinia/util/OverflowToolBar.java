package com.melrinia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A toolbar whose items are known by name. An application property named as a button's action
 * command enables the button when its value is "enable" and disables it otherwise. Once
 * initOverflow has run, the items that do not fit are hidden and a menu button lists them.
 */
public class OverflowToolBar extends JToolBar implements PropertyChangeListener {
    private final Hashtable itemsByName = new Hashtable();
    private final Hashtable itemsByCommand = new Hashtable();
    private JButton overflowButton;

    public OverflowToolBar(int orientation, boolean floatable) {
        super(orientation);
        setFloatable(floatable);
    }

    public void addItem(JComponent component, String name) {
        add(component);
        registerItem(component, name);
    }

    public void registerItem(JComponent component, String name) {
        if (name != null)
            itemsByName.put(name, component);
        if (component instanceof AbstractButton && ((AbstractButton) component).getActionCommand() != null)
            itemsByCommand.put(((AbstractButton) component).getActionCommand(), component);
    }

    public Object getItem(String name) {
        return itemsByName.get(name);
    }

    public void propertyChange(PropertyChangeEvent event) {
        AbstractButton button = (AbstractButton) itemsByCommand.get(event.getPropertyName());
        if (button != null)
            button.setEnabled("enable".equals(event.getNewValue()));
    }

    /**
     * Adds the menu button (with the icon, or "»" without one) and starts hiding the items that
     * do not fit whenever the toolbar is resized.
     */
    public void initOverflow(Icon menuIcon, ComponentEventBinder binder) {
        overflowButton = menuIcon != null ? new JButton(menuIcon) : new JButton("\u00bb");
        overflowButton.setFocusable(false);
        overflowButton.setVisible(false);
        overflowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showHiddenItems();
            }
        });
        add(overflowButton);
        addComponentListener(new ResizeListener(this));
    }

    /**
     * Shows the items, in order, while they fit; the rest are hidden behind the menu button.
     */
    void relayout() {
        if (overflowButton == null)
            return;
        boolean horizontal = getOrientation() == HORIZONTAL;
        int room = horizontal ? getWidth() - getInsets().left - getInsets().right
                              : getHeight() - getInsets().top - getInsets().bottom;
        Dimension menuSize = overflowButton.getPreferredSize();
        int menuExtent = horizontal ? menuSize.width : menuSize.height;

        int used = 0;
        int total = 0;
        Component[] items = getComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != overflowButton) {
                Dimension d = items[i].getPreferredSize();
                total += horizontal ? d.width : d.height;
            }
        }
        boolean overflow = total > room;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == overflowButton)
                continue;
            Dimension d = items[i].getPreferredSize();
            used += horizontal ? d.width : d.height;
            items[i].setVisible(!overflow || used <= room - menuExtent);
        }
        overflowButton.setVisible(overflow);
        revalidate();
        repaint();
    }

    private void showHiddenItems() {
        JPopupMenu menu = new JPopupMenu();
        Component[] items = getComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == overflowButton || items[i].isVisible() || !(items[i] instanceof AbstractButton))
                continue;
            final AbstractButton button = (AbstractButton) items[i];
            JMenuItem item = new JMenuItem(button.getText(), button.getIcon());
            if (button.getToolTipText() != null && (button.getText() == null || button.getText().length() == 0))
                item.setText(button.getToolTipText());
            item.setEnabled(button.isEnabled());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button.doClick();
                }
            });
            menu.add(item);
        }
        if (menu.getComponentCount() > 0)
            menu.show(overflowButton, 0, overflowButton.getHeight());
    }
}
