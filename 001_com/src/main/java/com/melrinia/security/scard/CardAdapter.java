/*
 * Chooses a card-specific adapter for a session and declares what every adapter supplies: reading
 * raw serial and identity bytes from the card, and turning those bytes into text.
 */
package com.melrinia.security.scard;

abstract class CardAdapter
{

	/**
	 * The tests run in order and the first match wins. Reader-name tests come before and after the
	 * ATR test, and a reader that matches none of them falls back to RutokenCardAdapter.
	 */
	static CardAdapter createAdapter(CardSession session) {
		final String readerName = session.getReaderName();

		if (session.getReaderName().toLowerCase().indexOf("aktiv rutoken ecp") != -1) {
			return new RutokenCardType(session);
		} else if (MultiSoftToolkit.isMultiSoft(readerName)) {
			return new MskKeyCardType(session);
		} else if (MultiSoftToolkit.isTrustScreenReader(readerName)) {
			return new St19CardType(session);
		} else if (MultiSoftToolkit.isJacartaGost(session.getAtr())) {
			return new JacartaCardAdapter(session);
		} else if (MultiSoftToolkit.isAngaraReader(readerName)) {
			return new CardSerialFormatter(session);
		}
		return new RutokenCardAdapter(session);
	}

	abstract byte[] readSerial();

	abstract byte[] readIdentity();

	abstract String formatSerial(byte[] serial);

	abstract String formatIdentity(byte[] serial);

}
