package com.melrinia.support;

import javax.swing.text.Element;

/**
 * Updates the state of the style toggle buttons according to the
 * character style before the given offset.
 *
 */
class StyleStateUpdater implements Runnable
{
	final int offset;
	final StyleToolbar owner;

	StyleStateUpdater( StyleToolbar owner, int offset )
	{
		this.owner = owner;
		this.offset = offset;
	}

	@Override
	public void run()
	{
		// The style comes from the character before the offset. At offset 0 there is none, so all
		// toggles are cleared.
		if( offset > 0 )
		{
			Element element = owner.editor.textPane.getStyledDocument().getCharacterElement( offset - 1 );
			int flags = owner.editor.readStyleFlags( element );
			// Flag bits: 1 bold, 2 italic, 4 underline. For example, 5 selects bold and underline.
			owner.editor.boldButton.setSelected( ( flags & 1 ) == 1 );
			owner.editor.italicButton.setSelected( ( flags & 2 ) == 2 );
			owner.editor.underlineButton.setSelected( ( flags & 4 ) == 4 );
		} else
			owner.editor.clearStyles();
	}
}
