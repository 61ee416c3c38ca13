package com.melrinia.security.scard;

import java.util.Arrays;

/**
 * Сессия работы со смарт-картой.
 */
abstract class CardSession {

	/** Флаг трассировки */
    private final static boolean traceEnabled = System.getProperty("show.commands", "false").
        equalsIgnoreCase("true");

    /** Серийный номер - эталонный код для обнаружения замены карты */
    private byte[] primaryData;

    /** Дополнительные данные карты */
    private byte[] secondaryData;

    protected boolean transactionActive;

	/**
	 * A reply whose first three bytes equal this prefix is treated as not ready yet and read
	 * again.
	 */
	private static final byte[] RETRY_PREFIX = new byte[] {
		(byte) 0xa0, 0x00, 0x00
	};

	protected CardSession() {
	}

	/**
	 * Возвращает серийный номер смарт-карты
	 * @return серийный номер смарт-карты
	 */
	public final byte[] getPrimaryData() {
		// Both getters check presence on every call, so a removed card throws instead of returning
		// cached data.
		if (isCardPresent()) {
			return primaryData;
		} else {
			throw new SmartCardException("0001", new Object[] {decodeBytes(primaryData)});
		}
	}

	/**
	 * Возвращает дополнительные данные смарт-карты
	 * @return дополнительные данные
	 */
	public final byte[] getSecondaryData() {
		if (isCardPresent()) {
			return secondaryData;
		} else {
			throw new SmartCardException("0001", new Object[] {decodeBytes(primaryData)});
		}
	}

	/**
	 * Статус доступности карты для взаимодействия
	 * @return признак доступности
	 */
	protected abstract boolean isCardPresent();

	/**
	 * Раскодирование серийного номера
	 * @param serialNumber серийный номер
	 * @return преобразованное значение
	 */
	protected final String decodeBytes(final byte[] serialNumber) {
		// A new adapter is made on each call, so the decoding depends on the current reader name
		// and ATR.
		return CardAdapter.createAdapter(this).toText(serialNumber);
	}

	/**
	 * Подключение и проверка, что карта не была заменена
	 */
	final void verifyIdentity() {
		// The first call stores the serial number as the reference; later calls compare against it
		// to detect a swapped card.
		connect();
		try {
			if (primaryData == null) {
				primaryData = readStableBlock();
				// Secondary data is read only once, together with the first serial number.
				secondaryData = CardAdapter.createAdapter(this).readSecondary();
			} else {
				byte[] secret  = readStableBlock();
				if (!Arrays.equals(primaryData, secret)) {
					throw new SmartCardException("0001", new Object[] {decodeBytes(primaryData)});
				}
			}
		} catch (SmartCardException ex) {
			// Any failure leaves the session disconnected before the exception is passed on.
			disconnect();
			throw ex;
		}
	}

	/**
	 * Подключение к смарт-карте
	 */
	protected abstract void connect();

	/**
	 * Отключение от смарт-карты
	 */
	final void disconnectCard() {
		disconnect();
	}

	/**
	 * Отключение от смарт-карты
	 */
	protected abstract void disconnect();

	/**
	 * Чтение серийного номера; повторяется до 10 раз, пока ответ начинается с RETRY_PREFIX
	 * @return серийный номер
	 */
	private byte[] readStableBlock() {
		// Needs at least three bytes in the reply. Stops after 10 reads even if the prefix is
		// still present and returns the last reply.
		byte[] primary;
		int retries = 0;
		do {
			primary = CardAdapter.createAdapter(this).readPrimary();
		} while (primary[0]==RETRY_PREFIX[0] && primary[1]==RETRY_PREFIX[1] && primary[2]==RETRY_PREFIX[2] && ++retries < 10);
		return primary;
	}

	/**
	 * Передача команды
	 * @param APDU команда
	 * @return ответ
	 */
	final ResponseApdu transmit(final CommandAPDU2 APDU) {
		return transmit(APDU, -1, false);
	}

	/**
	 * Передача команды
	 * @param APDU команда
	 * @param expectedLength дополнительно допустимый статус ответа
	 * @return ответ
	 */
	final ResponseApdu transmit(final CommandAPDU2 APDU, final int expectedLength) {
		return transmit(APDU, expectedLength, false);
	}

	/**
	 * Передача команды
	 * @param APDU команда
	 * @param expectedLength дополнительно допустимый статус ответа
	 * @param alreadyRetried произошла ли повторная попытка
	 * @return ответ
	 */
	private ResponseApdu transmit(CommandAPDU2 APDU, final int expectedLength, boolean alreadyRetried) {
		// Runs at most twice: a general failure is retried once, and only after the reference
		// serial number is known.
		while (true) // only for retry logic
			try {
				ResponseApdu response = transmitChecked(APDU, expectedLength);
				// SW1 0x61 means more data is waiting; SW2 gives its length, which is fetched with
				// GET RESPONSE.
				if (response.getSw1() == 0x61) {
					// для T=0 сделаем GetResponse
					response = transmitChecked(new CommandAPDU2(0x00, 0xC0, 0x00, 0x00, response.getSw2()), expectedLength);
				} else
				if (response.getSw1() == 0x6C) {
					// echo card's suggestion about exact length
					APDU = new CommandAPDU2(APDU.getCla(), APDU.getIns(), APDU.getP1(), APDU.getP2(), APDU.getData(), APDU.getDataOffset(), APDU.getDataLength(), response.getSw2());
					response = transmitChecked(APDU, expectedLength);
				}
				return response;
			} catch (final SmartCardException ex) {
				// Card status errors are thrown straight away without a retry.
				throw ex;
			} catch (final Exception ex) {
				ex.printStackTrace();
				if (!isCardPresent()) {
					throw new SmartCardException("0001", new Object[] {decodeBytes(primaryData)});
				}
				disconnect();
				if (alreadyRetried || primaryData == null) {
					throw new SmartCardException("0000", ex);
				} else {
					alreadyRetried = true;
					continue; // fall for second attempt
				}
			}
	}

	/**
	 * Передача команды
	 * @param APDU команда
	 * @param expectedLength дополнительно допустимый статус ответа
	 * @return ответ
	 */
	private ResponseApdu transmitChecked(final CommandAPDU2 APDU, final int expectedLength) {

		if (traceEnabled) {
			System.out.println(APDU + " ?" +  Integer.toHexString(APDU.getCla()) + ':' + Integer.toHexString(APDU.getIns()) +
				":" + Integer.toHexString(APDU.getP1()) + ":" + Integer.toHexString(APDU.getP2()) +
				" data=" + MultiSoftToolkit.bytesToHex(APDU.getData()));
		}

		final ResponseApdu response = transmitRaw(APDU);

		if (traceEnabled) {
			System.out.println(response + " data=" + MultiSoftToolkit.bytesToHex(response.getData()));
		}

		// 9000, SW1 0x61/0x6C/0x3C/0x00, and the status given in expectedLength all pass; anything
		// else throws with the status in hex, e.g. 0x6A82 gives "6A82". The default of -1 never
		// matches.
		if (response.getSw() != 0x9000) {
			// exception to rule: "MORE DATA AVAILABLE" and wrong expected length are not errors
			if (response.getSw1() != 0x61 && response.getSw1() != 0x6C) {
				if (response.getSw1() != 0x3C && response.getSw1() != 0x00) {
					if (response.getSw() != expectedLength) {
						final String errorCode = Integer.toHexString(response.getSw()).toUpperCase();
						throw new SmartCardException(errorCode);
					}
				}
			}
		}
		return response;
	}

	/**
	 * Отправка сырой команды
	 * @param APDU команда
	 * @return ответ
	 */
	protected abstract ResponseApdu transmitRaw(CommandAPDU2 APDU);

	/**
	 * Имя считывателя
	 * 
	 * @return имя считывателя
	 */
	protected abstract String getReaderName();

	/**
	 * ATR смарт-карты
	 * 
	 * @return ATR в шестнадцатеричном виде
	 */
	protected abstract String getAtr();

	/* Функции монопольного (EXCLUSIVE) доступа к карте */
	protected abstract void beginTransaction();
	protected abstract void endTransaction();
    final boolean isInTransaction() {return transactionActive;}


}
