package com.melrinia.util;

import com.melrinia.ui.IconButton;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.melrinia.awtx.ImageLoader;

/**
 * This class provides the composite to create a button 
 * that combines the attributes of actions and menus.
 */
public class ActionDropDownButton extends JPanel implements PropertyChangeListener {
	JPopupMenu popupMenu;
	IconButton actionButton;
	JButton dropDownButton;
	
	/**
	 * Constructs a new instance of ActionDropDownButton
	 * @param action action associated with the button
	 * @param engine event binding engine
	 */
	public ActionDropDownButton(Action action, ComponentEventBinder engine) {
		super(new GridBagLayout());
		setOpaque(false);
		// The "ActionCommandKey" value names the command set under which the engine registers the
		// button; a non-String value throws ClassCastException.
		String commandSet =  (String) action.getValue("ActionCommandKey");
		actionButton = new IconButton(action);
		// One rollover adapter is shared by both buttons so the panel reacts to the mouse as a
		// single control.
		RolloverAdapter rolloverAdapter = new RolloverAdapter(this);
		actionButton.addMouseListener(rolloverAdapter);
		// The panel listens for property changes on the action button so the arrow's enabled state
		// follows it, for example when the action is disabled.
		actionButton.addPropertyChangeListener(this);
		engine.register(commandSet, actionButton);
		
		ImageLoader imageLoader = new ImageLoader(ActionDropDownButton.class, "rc/drop_down_arrow.gif");
		ImageIcon imageIcon = new ImageIcon(imageLoader.getImage());
		dropDownButton = new IconButton(imageIcon);
		dropDownButton.addMouseListener(rolloverAdapter);
		// Initial sync; propertyChange keeps the two buttons in step afterwards.
		dropDownButton.setEnabled(actionButton.isEnabled());
		// The explicit indexes keep the action button first and the arrow second in the layout.
		add(actionButton, 0);
		add(dropDownButton, 1);
		dropDownButton.addActionListener(new DropDownActionListener(this));
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(new PopupRolloverListener(this));
	}

	/**
	 * Adds an action to the drop down menu of the receiver
	 * @param action menu action
	 * @param engine event binding engine
	 */
	public void addMenuAction(ComponentEventBinder engine, Action action) {
		// Each menu item is registered under its own action's command key, separately from the
		// button.
		String commandSet = (String) action.getValue("ActionCommandKey");
		JMenuItem menuItem = new JMenuItem(action);
		popupMenu.add(menuItem);
		engine.register(commandSet, menuItem);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		dropDownButton.setEnabled(actionButton.isEnabled());
	}
}
