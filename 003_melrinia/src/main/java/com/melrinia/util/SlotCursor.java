/*
 * Holds a public block position, starting at index -1 with offsets -1, and moves it by asking the
 * owner XzIndex about index + 1.
 */
package com.melrinia.util;

public class SlotCursor {

	public SlotCursor(XzIndex owner) {
		this.owner = owner;
	}

	public int getOwnerIndex() {
		return owner.getCheck().index;
	}

	public boolean tryAdvance() {
		return owner.containsBlock(index + 1);
	}

	public void advance() {
		owner.locateBlock(this, index + 1);
	}

	public int index = -1;
	public long startOffset = -1L;
	public long endOffset = -1L;

	public long minOffset = -1L;
	public long maxOffset = -1L;

	XzIndex owner;
}
