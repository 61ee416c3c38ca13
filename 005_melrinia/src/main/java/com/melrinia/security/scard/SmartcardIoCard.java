/*
 * Adapts a javax.smartcardio CardTerminal to CardSession. connect opens a new Card with any
 * protocol on each call. transmitRaw converts the command, reconnects when the basic channel
 * cannot be taken, and sends again once after an SCARD_W_REMOVED_CARD error. The retried field
 * carries that one-retry allowance across calls until a transmit succeeds.
 */
package com.melrinia.security.scard;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Смарт-карта, доступная через javax.smartcardio
 */
final class SmartcardIoCard extends CardSession {

	/** Считыватель */
	private CardTerminal terminal;

	/** Сессия со смарт-картой */
	private Card card;

	/** Признак повторной передачи после ошибки SCARD_W_REMOVED_CARD */
	private boolean retried;

	/**
	 * Конструктор
	 * @param terminal считыватель
	 */
	SmartcardIoCard(final CardTerminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Имя считывателя
	 * 
	 * @return имя считывателя
	 */
	@Override
	protected final String getReaderName() {
		return this.terminal.getName();
	}

	/**
	 * Подключение к смарт-карте
	 */
	@Override
	protected final void connect() {
		try {
			// Each call replaces the card field with a new connection; the previous Card is not
			// disconnected here.
			this.card = terminal.connect("*");
		} catch (final Exception e) {
			throw new SmartCardException("0000", e);
		}
	}

	/**
	 * Отключение от смарт-карты
	 */
	@Override
	protected final void disconnect() {
		try {
			// false leaves the card without a reset. Errors are only printed.
			card.disconnect(false);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Отправка чистой команды
	 * @param APDU команда
	 * @return ответ
	 */
	@Override
	protected final ResponseApdu transmitRaw(final CommandAPDU2 APDU) {
		while (true){
			// The command is rebuilt on each pass of the retry loop.
			final CommandAPDU javaxApdu = new CommandAPDU(APDU.getCla(), APDU.getIns(),
				APDU.getP1(), APDU.getP2(), APDU.getData(), APDU.getDataOffset(),
				APDU.getDataLength(), APDU.getExpectedLength());
			try {
				CardChannel cardChannel;
				try {
					cardChannel= card.getBasicChannel();
				} catch (final IllegalStateException ise) {
					// getBasicChannel throws IllegalStateException once the Card is disconnected,
					// so reconnect and ask again.
					connect();
					cardChannel= card.getBasicChannel();
				}
				if (cardChannel==null) {
					// Caught below. Its message has no removed-card text, so it ends as
					// SmartCardException "0000".
					throw new IllegalStateException("Card disconnected");
				}
                final ResponseAPDU res = cardChannel.transmit(javaxApdu);
				// Reset after success, so a later removed-card error gets its own single retry.
				retried = false;
				return new ResponseApdu(res.getBytes());
			} catch (final Exception e) {
				// Only the first SCARD_W_REMOVED_CARD error loops to send again; a second one, or
				// any other error, is thrown as "0000".
				if (e.getMessage().indexOf("SCARD_W_REMOVED_CARD") != -1 && !retried) {
					retried = true; 
				} else {
					e.printStackTrace();
					throw new SmartCardException("0000", e);
				}
			}
		}
	}

	/* Функции монопольного (EXCLUSIVE) доступа к карте */
	@Override
	protected final void beginTransaction() {
		try {
			card.beginExclusive();
			// The flag is set only after exclusive access is granted. endTransaction clears it
			// even when endExclusive throws.
			transactionActive = true;
		} catch (final Exception e) {
			throw new SmartCardException("0000", e);
		}
	}

	@Override
	protected final void endTransaction() {
		try {
			card.endExclusive();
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
			// Asks the terminal directly; any error counts as no card.
			return terminal.isCardPresent();
		} catch (final Exception e) {
			return false;
		}
	}


	/**
	 * ATR смарт-карты
	 * 
	 * @return ATR в шестнадцатеричном виде
	 */
	@Override
	protected final String getAtr() {
		boolean connectExecuted = false;
		String atr = null;
		try {
			// A connection is opened only if no Card was ever made. finally closes it only when
			// this call opened it, and any failure returns null.
			if (card == null) {
				connect();
				connectExecuted = true;
			}
			if (card!=null) {
				byte[] ab = card.getATR().getBytes();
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
