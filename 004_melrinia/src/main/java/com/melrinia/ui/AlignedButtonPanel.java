package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel with JButton's aligned to the left or to the right border.
 */
public class AlignedButtonPanel extends JPanel implements PropertyChangeListener, SwingConstants {

	/**
	 * Accepted position names. The constructors check only NORTH, CENTER, RIGHT and LEADING; any
	 * other orientation falls back to SOUTH.
	 */
	public final String[] POSITIONS = { "CENTER", "NORTH", "LEFT", "SOUTH", "RIGHT" };
	private int orientation;
	private int gap;

	// Button mapping by action.
	private Hashtable buttonsByCommand = new Hashtable();
	private Hashtable componentsByName = new Hashtable();

	public AlignedButtonPanel() {
      this("NORTH","LEFT");
	}

	public AlignedButtonPanel(String orientation) {
		this(orientation, "LEFT");
	}

  public AlignedButtonPanel(String orientation, String alignment) {
    // Any orientation string other than NORTH, case-insensitive, means SOUTH.
    this.orientation = "NORTH".equalsIgnoreCase(orientation) ? NORTH : SOUTH;
    int align = FlowLayout.LEFT;
    // A null alignment throws here. Unrecognised values mean LEFT.
    String uAlignment = alignment.toUpperCase();
    if ( "CENTER".equals(uAlignment) ) align = FlowLayout.CENTER;
    else if ( "RIGHT".equals(uAlignment) ) align = FlowLayout.RIGHT;
    else if ( "LEADING".equals(uAlignment) ) align = FlowLayout.LEADING;

    // Horizontal gap of 2 and vertical gap of 0. The gap field is never set, so getGap returns 0.
    setLayout(new FlowLayout(align, 2, 0));
  }

	/**
	 * Creates panel instance with given layout manager set.
	 *
	 * @param mgr layout manager
	 */
	public AlignedButtonPanel(LayoutManager mgr) {
		// Orientation stays 0, neither NORTH nor SOUTH, so paintComponent falls back to default
		// painting.
		setLayout(mgr);
	}

	/**
	 * Gets the panel alignment.
	 *
	 * @return <code>SwingConstants.NORTH</code> for <code>NORTH</code>
	 * alignment, <code>SwingConstants.SOUTH</code> otherwise
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Get the space between two adjacent components.
	 *
	 * @return the space between two adjacent components
	 */
	public int getGap() {
		return gap;
	}

	/**
	 * Adds button to aligned panel with associated name.
	 *
	 * @param button button to be added
	 * @param name name contraint to be used
	 */
	public void addButton(Component button, String name) {
		add(button);
		registerButton(button, name);
	}

	/**
	 * Removes all buttons from panel. Associated components' names will also removed.
	 */
	public void clearButtons() {
		removeAll();
    componentsByName.clear();
    buttonsByCommand.clear();
	}

	/**
	 * Associates action name and component
	 * 
	 * @param comp component which is associated with action
	 * @param name action's name
	 */
	public void registerButton(Component comp, String name) {
		componentsByName.put(name, comp);
    // Only JButtons are indexed by action command; other components are reachable by name alone.
    if ( comp instanceof JButton && ((JButton)comp).getActionCommand() != null) {
  	  buttonsByCommand.put(((JButton)comp).getActionCommand(), comp);
  	}
	}

  public void addButtonWithConstraints(Component button, String name, Object constraints) {
    add(button, constraints);
    // Unlike addButton, this does not index the component by action command, so setButtonEnabled
    // cannot reach it.
    componentsByName.put(name, button);
  }

  public Object getComponentByName(String name) {
		return componentsByName.get(name);
	}

	/**
	 * Always return a margin of 4 pixels
	 */
	public Insets getInsets() {
		return new Insets(4, 4, 4, 4);
	}

	protected void paintComponent(Graphics g) {
		if (orientation == NORTH) {
      // The colours are packed ARGB ints; north panels use a lighter gradient than south ones.
      SwingPainter.fillGradient(g, new Rectangle(0, 0, getWidth(), getHeight()),
          -1184275, -131587, 0);
		} else if (orientation == SOUTH) {
			SwingPainter.fillGradient(g, new Rectangle(0, 0, getWidth(), getHeight()),
					-1184275, -2302756, 0);
		} else {
			super.paintComponent(g);
		}
	}

  public void propertyChange(PropertyChangeEvent evt) {
    // The property name is used as an action command. Only the exact value "enable" enables the
    // button; any other value disables it.
    if (hasButton(evt.getPropertyName()))
        setButtonEnabled(evt.getPropertyName(), "enable".equals(evt.getNewValue()));
  }

  public void setButtonEnabled(String buttonCommand, boolean state) {
    JButton button = (JButton)buttonsByCommand.get(buttonCommand);
    // Throws NullPointerException for a command that is not registered; call hasButton first.
    button.setEnabled(state);
  }

  public boolean hasButton(String buttonCommand) {
    return buttonsByCommand.containsKey(buttonCommand);
  }
}
