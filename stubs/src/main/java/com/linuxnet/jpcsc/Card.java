// Stand-in for jpcsc (see PCSC): a connected card, over a javax.smartcardio Card.
package com.linuxnet.jpcsc;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

public class Card {

    private final javax.smartcardio.Card card;
    private final String reader;

    Card(javax.smartcardio.Card card, String reader) {
        this.card = card;
        this.reader = reader;
    }

    public State Status() {
        State state = new State(reader, PCSC.STATE_PRESENT);
        state.dwEventState = PCSC.STATE_PRESENT;
        state.rgbAtr = card.getATR().getBytes();
        return state;
    }

    public byte[] Transmit(Apdu apdu) {
        try {
            return card.getBasicChannel().transmit(new CommandAPDU(apdu.bytes)).getBytes();
        } catch (CardException e) {
            throw new PCSCException("SCardTransmit", e);
        }
    }

    public void BeginTransaction() {
        try {
            card.beginExclusive();
        } catch (CardException e) {
            throw new PCSCException("SCardBeginTransaction", e);
        }
    }

    public void EndTransaction(int disposition) {
        try {
            card.endExclusive();
        } catch (CardException e) {
            throw new PCSCException("SCardEndTransaction", e);
        }
    }

    public void Disconnect() {
        try {
            card.disconnect(false);
        } catch (CardException e) {
            throw new PCSCException("SCardDisconnect", e);
        }
    }
}
