package com.melrinia.security.scard;

import com.linuxnet.jpcsc.Apdu;
import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.PCSC;

final class PcscCardSession extends CardSession
{

	private PcscContext context;
	private String readerName;
	private Card card;
	private boolean connected;

	protected PcscCardSession(PcscContext context, String readerName) {
		this.context = context;
		this.readerName = readerName;
	}

	@Override
	protected final String getReaderName() {
		return readerName;
	}

	@Override
	protected final void connect() {
		// A call is a no-op while connected; a failure leaves the session disconnected and is
		// reported as "0000".
		if (!connected) {
			try {
				card = context.connectReader(readerName);
				connected = true;
			} catch (Exception e) {
				connected = false;
				throw new SmartCardException("0000", e);
			}
		}
	}

	@Override
	protected final void disconnect() {
		if (connected) {
			try {
				card.Disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			connected = false;
		}
	}

	@Override
	protected final ApduResponse sendApdu(CommandApdu command) {
		connect();
		Apdu c = new Apdu(command.getCla(), command.getIns(),
				command.getP1(), command.getP2(),
				command.getLength(), command.getData(),
				command.getOffset(), command.getNe());
		try {
			return new ApduResponse(card.Transmit(c));
		} catch (Exception e) {
			// пытаемся переподключиться, если не сработало
			// то все плохо
			try {
				connected = false;
				connect();
				return new ApduResponse(card.Transmit(c));
			} catch (Exception e1) {
				throw new SmartCardException("0000", e1);
			}
		}
	}

	@Override
	protected final void beginTransaction() {
		try {
			card.BeginTransaction();
			inTransaction = true;
		} catch (Exception e) {
			throw new SmartCardException("0000", e);
		}
	}

	@Override
	protected final void endTransaction() {
		try {
			card.EndTransaction(PCSC.LEAVE_CARD);
			//TODO: обработка кодов возврата
		} catch (Exception e) {
			e.printStackTrace();
			//ошибку завершения транзакции дальше не пробрасываем
		}
		// The flag is cleared even if ending the transaction failed.
		inTransaction = false;
	}

	@Override
	protected final boolean isPresent() {
		// попытка подключиться, если карта была вставлена во время
		// работы, то все должно заработать
		boolean present = false;
		try {
			connect();
		} catch (Exception e) {
			// подключиться не удалось, считаем, что карты нет
			return false;
		}
		try {
			present = (card.Status().dwCurrentState & PCSC.STATE_PRESENT) != 0;
		} catch (Exception e) {
			// если что-то пошло не так, попробуем переподключиться
			try {
				connected = false;
				connect();
				present = (card.Status().dwCurrentState & PCSC.STATE_PRESENT) != 0;
			} catch (Exception e2) {
				// вторая попытка тоже не удалась, карта считается отсутствующей
			}
		}
		if (!present) {
			// карты нет, при следующем обращении подключаемся заново
			connected = false;
		}
		return present;
	}

	@Override
	protected final String getAtr() {
		// Only a connection opened here is closed again, so an existing session stays connected.
		boolean connectedByThis = false;
		try {
			if (!connected) { //card is not connected
				connect();
				connectedByThis = true;
			}
			if (card == null) {
				return null;
			}
			return MultiSoftToolkit.toHexString(card.Status().rgbAtr);
		} catch (Exception e) {
			return null;
		} finally {
			if (connectedByThis) {
				disconnect();
			}
		}
	}

}
