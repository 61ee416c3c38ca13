package com.melrinia.security.gost;

import java.util.NoSuchElementException;

/**
 * Finder used when no PC/SC binding loads: it never yields a card.
 */
final class PlainCardFinder extends CardFinder {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public SmartCardAppletBase next() {
		throw new NoSuchElementException();
	}
}
