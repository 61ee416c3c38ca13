/*
 * Checkbox icon built from four images handed to ImageStateIcon: selected, unselected, and a
 * disabled form of each.
 */
package com.melrinia.ui;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * A drawing for a JCheckBox icon
 */

public class CheckBoxIcon extends ImageStateIcon implements Serializable, Icon, UIResource {

	public CheckBoxIcon()
	{
		super("rc/checkbox_on.png", "rc/checkbox.png", "rc/checkbox_on_disabled.png", "rc/checkbox_disabled.png");
	}
}
