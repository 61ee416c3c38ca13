package com.melrinia.security.gost;

import com.linuxnet.jpcsc.Apdu;
import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;
import com.melrinia.security.scard.ResponseApdu;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the JPC/SC readers that hold a card, one session per reader, over one shared context.
 */
final class SmartCardReaderFinder extends CardFinder {

	private static final CardReaderManager MANAGER = new CardReaderManager();

	private int index = -1;
	private final List presentReaders = new ArrayList();

	@Override
	public boolean hasNext() throws SmartCardException {
		// The reader list is read once per finder.
		if (index == -1) {
			index = 0;
			presentReaders.clear();
			try {
				String[] names = MANAGER.listReaders();
				if (names.length > 0) {
					State[] states = new State[names.length];
					for (int i = 0; i < names.length; i++) {
						states[i] = new State(names[i], PCSC.STATE_UNAWARE);
					}
					MANAGER.getStatusChange(0, states);
					for (int i = 0; i < states.length; i++) {
						if ((states[i].dwEventState & PCSC.STATE_PRESENT) != 0) {
							presentReaders.add(states[i].szReader);
						}
					}
				}
			} catch (Exception e) {
				throw new SmartCardException(e);
			}
		}
		return presentReaders.size() > index;
	}

	@Override
	public SmartCardAppletBase next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new ReaderSession((String) presentReaders.get(index++));
	}

	/**
	 * Card session over one JPC/SC reader; a transaction stands in for applet selection.
	 */
	static final class ReaderSession extends SmartCardAppletBase {

		private final String readerName;
		private Card card;
		private boolean connected;

		ReaderSession(String readerName) {
			this.readerName = readerName;
		}

		@Override
		protected String getAppletName() {
			return readerName;
		}

		@Override
		protected void prepareCommands() throws SmartCardException {
			if (connected) {
				return;
			}
			try {
				card = MANAGER.connect(readerName);
				connected = true;
			} catch (Exception e) {
				connected = false;
				throw new SmartCardException("0000", e);
			}
		}

		@Override
		protected void onReset() {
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
		protected ResponseApdu sendApdu(CommandApdu apdu) throws SmartCardException {
			prepareCommands();
			Apdu pcscApdu = new Apdu(apdu.getCla(), apdu.getIns(), apdu.getP1(), apdu.getP2(),
					apdu.getDataLength(), apdu.getData(), apdu.getDataOffset(), apdu.getNe());
			try {
				return new ResponseApdu(card.Transmit(pcscApdu));
			} catch (Exception e) {
				// One reconnect and retry, as a removed and reinserted card gives a stale handle.
				try {
					connected = false;
					prepareCommands();
					return new ResponseApdu(card.Transmit(pcscApdu));
				} catch (Exception e2) {
					throw new SmartCardException("0000", e2);
				}
			}
		}

		@Override
		protected void selectApplet() throws SmartCardException {
			try {
				card.BeginTransaction();
				authenticated = true;
			} catch (Exception e) {
				throw new SmartCardException("0000", e);
			}
		}

		@Override
		protected void closeChannel() {
			try {
				card.EndTransaction(PCSC.LEAVE_CARD);
			} catch (Exception e) {
				e.printStackTrace();
			}
			authenticated = false;
		}

		@Override
		protected boolean isSessionValid() {
			try {
				prepareCommands();
				return (card.Status().dwCurrentState & PCSC.STATE_PRESENT) != 0;
			} catch (Exception e) {
				connected = false;
				return false;
			}
		}

		@Override
		protected String getAppletVersion() {
			boolean disconnect = false;
			try {
				if (card == null) {
					prepareCommands();
					disconnect = true;
				}
				return card == null ? null : CardSession.toHex(card.Status().rgbAtr);
			} catch (Exception e) {
				return null;
			} finally {
				if (disconnect) {
					onReset();
				}
			}
		}
	}
}
