package com.melrinia.security.scard;

abstract class CardAdapter {

	/**
	 * Создание адаптера чтения карты
	 * @param cardSession доступ к смарт-карте
	 * @return адаптер
	 */
	static CardAdapter createAdapter(final CardSession cardSession) {
		// Checks run in order and the first match wins, so a reader name matching two rules gets
		// the earlier adapter; the final branch takes every card that matches none.
		final String readerName= cardSession.getReaderName();
		// Case-insensitive substring match on the reader name.
		if (cardSession.getReaderName().toLowerCase().indexOf("aktiv rutoken ecp")!=-1) {
			return new RutokenEcpCard(cardSession);
		} else
		if (MultiSoftToolkit.isMultiSoft(readerName)) {
			return new MskeyKCard(cardSession);
		} else
		if (MultiSoftToolkit.isTrustScreenName(readerName)) {
			return new St19Card(cardSession);
		} else
		if (MultiSoftToolkit.isJacartaGost(cardSession.getAtr())) {
			return new JacartaGostCard(cardSession);
		} else
		if (MultiSoftToolkit.isAngara(readerName)) {
			return new AsciiCardAdapter(cardSession);
		} else {
			return new RutokenSerialReader(cardSession);
		}
	}

	/**
	 * Чтение серийного номера карты
	 * @return серийный номер карты
	 */
	abstract byte[] readPrimary();

	/**
	 * Чтение дополнительных данных карты
	 * @return дополнительные данные карты
	 */
	abstract byte[] readSecondary();

	/**
	 * Декодирование массива байт в строку
	 * @param data массив байт
	 * @return строка
	 */
	abstract String toText(final byte[] data);

	/**
	 * Декодирование массива байт в строку
	 * @param data массив байт
	 * @return строка
	 */
	abstract String toHex(final byte[] data);

}
