/*
 * Runnable that sets the bold, italic and underline buttons, reached through the CaretUpdater's
 * owner, to the style of the character just before a document position, or resets them at position
 * zero.
 */
package com.melrinia.util;

import javax.swing.text.Element;

class StyleStateUpdater implements Runnable
{
	final int position;
	final CaretUpdater owner;
	
	StyleStateUpdater(CaretUpdater updater, int pos)
	{
		owner = updater;
		position = pos;
	}
	
	@Override
	public void run()
	{
		// Position 0 has no preceding character, so the buttons are reset instead of read.
		if (position > 0)
		{
			// style bits of the character before the position: 1, 2 and 4 select the three buttons
			Element runInfo = owner.owner.editor.getStyledDocument().getCharacterElement(position - 1);
			int styleBits = owner.owner.getStyleFlags(runInfo);
			owner.owner.boldButton.setSelected((styleBits & 1) == 1);
			owner.owner.italicButton.setSelected((styleBits & 2) == 2);
			owner.owner.underlineButton.setSelected((styleBits & 4) == 4);
		}
		else
		{
			owner.owner.resetButtons();
		}
	}
}
