/*
 * Keeps the text field's natural preferred height but fixes its preferred width at 116 pixels, and
 * holds a reference to its DialogController.
 */
package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JTextField;

class OwnerTextField extends JTextField
{
	final DialogController owner;

	OwnerTextField(DialogController own)
	{
		owner = own;
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		size.width = 116;
		return size;
	}
}
