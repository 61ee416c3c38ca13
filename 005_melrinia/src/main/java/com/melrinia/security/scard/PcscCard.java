/*
 * Adapts one named reader, reached through a shared PcscContext, to CardSession. The connected
 * flag is the session's state: connect opens a Card only while the flag is false, and disconnect
 * and a failed presence check clear it so that the next connect opens a fresh Card. transmitRaw
 * and isCardPresent each retry once after forcing a reconnect. getAtr opens and closes a
 * connection only when none was already open.
 */
package com.melrinia.security.scard;

import com.linuxnet.jpcsc.Apdu;
import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.PCSC;

/**
 * Смарт-карта PC/SC
 */
final class PcscCard extends CardSession {

	/** PC/SC-сервис */
	private PcscContext pcscContext;

	/** Считыватель смарт-карт */
	private String readerName;

	/** Смарт-карта PC/SC */
	private Card card;

	/** Статус подключения */
	private boolean connected;

	protected PcscCard(final PcscContext pcscContext, final String readerName) {
		this.pcscContext = pcscContext;
		this.readerName = readerName;
	}

	/**
	 * Имя считывателя
	 * 
	 * @return имя считывателя
	 */
	@Override
    protected final String getReaderName() {
		return this.readerName;
	}

	/**
	 * Подключение к смарт-карте
	 */
	@Override
	protected final void connect() {
		// Repeated calls reuse the open Card, so callers can call connect before every use.
		if (connected) return;
		try {
			this.card = pcscContext.connect(readerName);
			connected = true;
		} catch (Exception e) {
			// The flag stays false, so a later call tries to connect again.
			connected = false;
			throw new SmartCardException("0000", e);
		}
	}

	/**
	 * Отключение от смарт-карты
	 */
	@Override
	protected final void disconnect() {
		if (connected) {
			try {
				card.Disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flag is cleared even when Disconnect throws, so the next connect always asks the
			// context for a new Card.
			connected = false;
		}
	}

	/**
	 * Отправка чистой команды
	 * @param APDU команда
	 * @return ответ
	 */
	@Override
	protected final ResponseApdu transmitRaw(final CommandAPDU2 APDU) {
		connect();
		// The data offset and data length pick out the slice of the command buffer that is sent.
		final Apdu pcscApdu = new Apdu(APDU.getCla(), APDU.getIns(), 
			APDU.getP1(), APDU.getP2(), APDU.getDataLength(), APDU.getData(),
			APDU.getDataOffset(), APDU.getExpectedLength());
		ResponseApdu rpdu;
		try {
			rpdu = new ResponseApdu(card.Transmit(pcscApdu));
		} catch (final Exception e) {
			try {
				// Clearing the flag first makes connect open a new Card instead of returning at
				// once. The same Apdu is then sent one more time, and a second failure becomes
				// SmartCardException "0000".
				connected = false;
				connect();
				rpdu = new ResponseApdu(card.Transmit(pcscApdu));
			} catch (final Exception e2) {
				throw new SmartCardException("0000", e2);
			}
		}
		return rpdu;
	}

	/* Функции монопольного (EXCLUSIVE) доступа к карте */
	@Override
	protected final void beginTransaction() {
		try {
			card.BeginTransaction();
			// The flag is set only after BeginTransaction succeeds. endTransaction clears it even
			// if EndTransaction throws.
			transactionActive = true;
		} catch (final Exception e) {
			throw new SmartCardException("0000", e);
		}
	}

	@Override
	protected final void endTransaction() {
		try {
			card.EndTransaction(PCSC.LEAVE_CARD);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		transactionActive = false;
	}

	/**
	 * Статус доступности карты для взаимодействия
	 * @return признак доступности
	 */
	@Override
	protected final boolean isCardPresent() {
		try {
			// A failed connection counts as no card rather than an error.
			connect();
		} catch (final Exception e) {
			return false;
		}
		boolean isPresent = false;
		try {
			// Presence is the STATE_PRESENT bit of the reader's current state.
			isPresent = (card.Status().dwCurrentState & PCSC.STATE_PRESENT)!=0;
		} catch (final Exception e) {
			try {
				connected = false;
				connect();
				// Second try on a new Card; if this also throws, isPresent stays false.
				isPresent = (card.Status().dwCurrentState & PCSC.STATE_PRESENT)!=0;
			} catch (final Exception e2) {
			}
		}
		if (!isPresent) {
			// при отсутствии карты следующий вызов connect() переподключится
			connected = false;
		}
		return isPresent;
	}

	/**
	 * ATR смарт-карты
	 * 
	 * @return ATR в шестнадцатеричном виде
	 */
	@Override
	protected final String getAtr() {
		// Records whether this call opened the connection, so that finally closes only that one
		// and keeps a caller's open connection. Any failure returns null.
		boolean connectExecuted = false;
		String atr = null;
		try {
			if (!connected) {
				connect();
				connectExecuted = true;
			}
			if (card!=null) {
				final byte[] ab= card.Status().rgbAtr;
				atr = MultiSoftToolkit.bytesToHex(ab);	
			}
		} catch (final Exception e) {
		} finally {
			if (connectExecuted) {
				disconnect();
			}
		}
		return atr;
	}

}
