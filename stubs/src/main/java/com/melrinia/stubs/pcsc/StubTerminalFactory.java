package com.melrinia.stubs.pcsc;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * TerminalFactory implementation of the PC/SC host stand-in (see CardHost).
 */
public final class StubTerminalFactory extends TerminalFactorySpi {

	public StubTerminalFactory(Object params) {
	}

	@Override
	protected CardTerminals engineTerminals() {
		return new CardHost.Terminals();
	}
}
