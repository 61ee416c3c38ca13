/*
 * Adapts a javax.smartcardio terminal to the CardSession operations. connect opens the card with
 * any protocol ("*"), and sendApdu rebuilds each CommandApdu as a CommandAPDU and sends it on the
 * basic channel. begin/endTransaction wrap exclusive access and keep the inherited inTransaction
 * flag in step. The card field is shared by all methods and stays null until connect succeeds.
 */
package com.melrinia.security.scard;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class PcscCardReader extends CardSession {

    private CardTerminal terminal;
    private Card card;
    /**
     * Set after one removed-card failure, so that the next loop pass is the only retry; cleared on
     * any successful send.
     */
    private boolean retried;

    PcscCardReader(CardTerminal terminal) {
        this.terminal = terminal;
    }

    protected final String getReaderName() {
        return terminal.getName();
    }

    protected final void connect() {
        try {
            card = terminal.connect("*");
        } catch (Exception e) {
            throw new SmartCardException("0000", e);
        }
    }

    protected final void disconnect() {
        try {
            card.disconnect(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final ApduResponse sendApdu(CommandApdu commandApdu) {

        while (true) {
            CommandAPDU apdu = new CommandAPDU(commandApdu.getCla(), commandApdu.getIns(), commandApdu.getP1(), commandApdu.getP2(), commandApdu.getData(), commandApdu.getOffset(), commandApdu.getLength(), commandApdu.getNe());

            try {
                ResponseAPDU result;
                CardChannel channel;

                try {
                    // getBasicChannel throws IllegalStateException once the card is disconnected;
                    // reconnecting once and asking again lets the send go on.
                    channel = card.getBasicChannel();
                } catch (IllegalStateException e) {
                    // после отключения карты переподключаемся
                    connect();
                    channel = card.getBasicChannel();
                }

                if (channel == null) throw new IllegalStateException("Card disconnected");

                result = channel.transmit(apdu);
                this.retried = false;
                return new ApduResponse(result.getBytes());
            } catch (Exception e) {
                // Если не получилось в первый раз, второй попробуем
                if (e.getMessage().indexOf("SCARD_W_REMOVED_CARD") != -1 && !retried) {
                    retried = true;
                } else {
                    e.printStackTrace();
                    throw new SmartCardException("0000", e);
                }
            }
        }
    }

    protected final void beginTransaction() {
        try {
            card.beginExclusive();
            this.inTransaction = true;
        } catch (Exception e) {
            throw new SmartCardException("0000", e);
        }
    }

    protected final void endTransaction() {
        try {
            card.endExclusive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when endExclusive fails, so the flag always ends false.
        this.inTransaction = false;
    }

    protected final boolean isPresent() {
        try {
            return terminal.isCardPresent();
        } catch (Exception e) {
            return false;
        }
    }

    protected final String getAtr() {
        boolean internallyConnected = false;
        try {
            // Connects only when no card is open and, in finally, disconnects only in that case,
            // so an existing connection is left alone; any error gives null.
            if (card == null) {
                connect();
                internallyConnected = true;
            }
            if (card != null) {
                return MultiSoftToolkit.toHexString(card.getATR().getBytes());
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (internallyConnected)
                disconnect();
        }
    }
}
