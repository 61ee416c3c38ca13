/*
 * Sets the owning dialog's status label to the given text with an "<html>" prefix, so Swing
 * renders it as HTML.
 */
package com.melrinia.ui;

class LabelTextUpdater implements Runnable
{
	final String text;
	final ImportDialog owner;

	LabelTextUpdater(ImportDialog dialog, String s)
	{
		owner = dialog;
		text  = s;
	}

	public void run()
	{
		owner.statusLabel.setText("<html>"+text);
	}
}
