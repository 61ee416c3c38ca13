/*
 * Walks javax.smartcardio terminals that hold a card and wraps each in a SmartcardIoCard. The list
 * is read once, on the first hasNext, so an instance covers a single pass.
 */
package com.melrinia.security.scard;

import java.util.List;
import java.util.NoSuchElementException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

final class SmartCardioCardFinder extends CardFinder {
	
	private int terminalIndex = -1;
	private List terminals;
	
	static {
		// Set while the class initializes and only when unset, so a value given on the command
		// line is kept.
		if (System.getProperty("sun.security.smartcardio.t0GetResponse") == null) {
			System.setProperty(
				"sun.security.smartcardio.t0GetResponse", 
				Boolean.toString(false));
		}

		if (System.getProperty("sun.security.smartcardio.t1GetResponse") == null) {
			System.setProperty(
				"sun.security.smartcardio.t1GetResponse", 
				Boolean.toString(false));
		}
	}
	
	@Override
	public final boolean hasNext() {
		
		if (terminalIndex == -1) {
			
			try {
				terminalIndex = 0;
				// A CardException while listing is rethrown as SmartCardException.
				terminals = TerminalFactory.getDefault()
					.terminals().list(CardTerminals.State.CARD_INSERTION);
				
			} catch (CardException e) {
				throw new SmartCardException(e);
			}
		}
		
		if (terminals.size() > terminalIndex) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final CardSession next() {
		
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		
		CardSession cs = new SmartcardIoCard((CardTerminal) terminals.get(terminalIndex));
		// The index advances only after the session is built, so a constructor failure leaves the
		// same terminal next.
		terminalIndex++;
		return cs;
	}
}
