package com.melrinia.security.scard;

import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Сервис для поиска смарт-карт PC/SC.
 */
final class PcscCardFinder extends CardFinder {

	/** Контекст PC/SC */
	private final static PcscContext CONTEXT = new PcscContext();

	/** index of current reader in cached list of presentReaders */
	private int index = -1;

	/** Кэш для работы итератора */
	private List presentReaders = new ArrayList();

	/**
	 * Возвращает true, если существует следующая карта
	 * @return true, если существует следующая карта
	 */
	@Override
	public final boolean hasNext() {
		// The reader list is built once per finder; later calls only compare with the index.
		if (index == -1) {
			index = 0;
			presentReaders.clear();
			try {
				// List PC/SC readers
				String[] readerNames;
				if ((readerNames = CONTEXT.listReaders()).length > 0) {
					final State[] readerStates = new State[readerNames.length];
					for (int i=0; i < readerNames.length; i++) {
						readerStates[i] = new State(readerNames[i], PCSC.STATE_UNAWARE);
					}
					// get dwState and rgbAtr
					CONTEXT.getStatusChange(readerStates);
					for (int i=0; i < readerStates.length; i++) {
						// Only readers with a card present are listed.
						if ((readerStates[i].dwEventState & PCSC.STATE_PRESENT) != 0) {
							presentReaders.add(readerStates[i].szReader);
						}
					}
				}
			} catch (final Exception e) {
				throw new SmartCardException(e);
			}
		}
		if (presentReaders.size() > index) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Возвращает найденную смарт-карту
	 * @return найденная смарт-карта
	 */
	@Override
	public final CardSession next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Each card returned gets a new session over the shared context.
		return new PcscCard(CONTEXT, (String) presentReaders.get(index++));
	}

}
