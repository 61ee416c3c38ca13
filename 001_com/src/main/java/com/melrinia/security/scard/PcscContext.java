/*
 * Wraps one PC/SC context. The context is set up lazily, and whether it is set up is tracked in a
 * flag. After a failed call the context is released and set up once more, and the call is retried
 * a single time. PcscCardFinder uses this class to list readers and query their state, and
 * sessions use it to connect.
 */
package com.melrinia.security.scard;

import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

final class PcscContext
{

	private final Context pcscContext = new Context();
	/**
	 * True only after EstablishContext has succeeded. restartContext clears it.
	 */
	private boolean established;

	public PcscContext() {
	}

	public final String[] listReaders() {
		String[] list = new String[0];
		// If the context cannot be set up, the result is an empty array, not an exception.
		if (establish()) {
			try {
				list = pcscContext.ListReaders();
			} catch (Exception e) {
				// After a restart the list is read one more time. If that also fails, the result
				// is still empty.
				if (this.restartContext()) {
					try {
						list = pcscContext.ListReaders();
					} catch (Exception e1) {
						//ok, return empty (?)
					}
				}
			}
		}
		return list;
	}

	public final boolean getStatusChange(State[] states) {
		return pcscContext.GetStatusChange(0, states);
	}

	public final Card connectReader(String readerName) {
		establish();
		Card card;
		try {
			card = pcscContext.Connect(readerName, PCSC.SHARE_SHARED,
					PCSC.PROTOCOL_ANY);
			//make a request to determine the viability of
			//a specified association of cards and the terminal
			card.Status();
		} catch (Exception e) {
			//something went wrong, refreshing context and try again
			this.restartContext();
			// This second attempt is not guarded, so its exception reaches the caller.
			card = pcscContext.Connect(readerName, PCSC.SHARE_SHARED,
					PCSC.PROTOCOL_ANY);
		}
		return card;
	}

	private boolean establish() {
		if (!established) {
			try {
				// A failure leaves established false, so the next call tries again.
				pcscContext.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
				established = true;
			} catch (Exception e) {
			}
		}
		return established;
	}

	/**
	 * Release errors are ignored. The result tells whether a new context was set up.
	 */
	private boolean restartContext() {
		if (established) {
			established = false;
			try {
				pcscContext.ReleaseContext();
			} catch (Exception ex) {
			}
		}
		return establish();
	}
}
