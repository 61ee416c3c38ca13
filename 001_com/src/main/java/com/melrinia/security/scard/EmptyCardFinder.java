/*
 * A CardFinder that never yields a session: hasNext is always false and next always throws
 * NoSuchElementException.
 */
package com.melrinia.security.scard;

import java.util.NoSuchElementException;

final class EmptyCardFinder extends CardFinder
{

	@Override
	public final boolean hasNext() {
		return false;
	}

	@Override
	public final CardSession next() {
		throw new NoSuchElementException();
	}

}
