/*
 * Holds one text span with offsets, length and level; the copy constructor copies everything
 * except level.
 */
package com.melrinia.ui;

class TextToken
{
	String text;
	int startOffset;
	int endOffset;
	int length;
	int level;
	final CounterFile owner;

	TextToken(CounterFile owner)
	{
		this.owner = owner;
	}

	TextToken(CounterFile owner, TextToken obj)
	{
		this.owner = owner;
		startOffset = obj.startOffset;
		endOffset = obj.endOffset;
		length = obj.length;
		text = obj.text;
	}
}
