/*
 * Iterates over the PC/SC readers that currently hold a card, creating a PcscCardSession for each
 * one. The reader list is taken on the first hasNext call and is not refreshed afterwards. All
 * instances share one static PcscContext.
 */
package com.melrinia.security.scard;

import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

final class PcscCardFinder extends CardFinder
{

	/**
	 * Shared by every finder and by every session these finders create.
	 */
	private static final PcscContext context = new PcscContext();

	private int index = -1;
	private List readers = new ArrayList();

	@Override
	public final boolean hasNext() {
		// An index of -1 marks that the snapshot has not been taken yet.
		if (index == -1) {
			index = 0;
			readers.clear();
			try {
				String readers[];
				if ((readers = context.listReaders()).length > 0) {
					final State[] states = new State[readers.length];
					for (int i = 0; i < readers.length; i++) {
						// STATE_UNAWARE, together with the zero timeout that getStatusChange
						// passes, makes the call report current states instead of waiting for a
						// change.
						states[i] = new State(readers[i], PCSC.STATE_UNAWARE);
					}
					context.getStatusChange(states);
					for (int i = 0; i < states.length; i++) {
						if ((states[i].dwEventState & PCSC.STATE_PRESENT) != 0) {
							this.readers.add(states[i].szReader);
						}
					}
				}
			} catch (Exception e) {
				// Any failure while listing readers or querying their state is wrapped in a
				// SmartCardException.
				throw new SmartCardException(e);
			}
		}
		if (readers.size() > index) {
			return true;
		}
		return false;
	}

	@Override
	public final CardSession next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The reader is taken first, then the index moves on, so each reader is returned once.
		return new PcscCardSession(context, (String) readers.get(index++));
	}

}
