package com.melrinia.security.gost;

import java.util.List;
import java.util.NoSuchElementException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Walks the Java Smart Card I/O terminals that hold a card, one session per terminal.
 */
final class CardTerminalIterator extends CardFinder {

	private int terminalIndex = -1;
	private List terminals;

	static {
		// The sessions fetch the remaining data themselves (SW1 0x61 / 0x6C), so the provider
		// must not do it first.
		if (System.getProperty("sun.security.smartcardio.t0GetResponse") == null) {
			System.setProperty("sun.security.smartcardio.t0GetResponse", Boolean.toString(false));
		}
		if (System.getProperty("sun.security.smartcardio.t1GetResponse") == null) {
			System.setProperty("sun.security.smartcardio.t1GetResponse", Boolean.toString(false));
		}
	}

	@Override
	public boolean hasNext() throws SmartCardException {
		if (terminalIndex == -1) {
			try {
				terminalIndex = 0;
				terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_INSERTION);
			} catch (CardException e) {
				throw new SmartCardException(e);
			}
		}
		return terminals.size() > terminalIndex;
	}

	@Override
	public SmartCardAppletBase next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new SmartCardSession((CardTerminal) terminals.get(terminalIndex++));
	}
}
