/*
 * Implements the card-access hooks of SmartCardAppletBase for one javax.smartcardio terminal.
 * prepareCommands connects to the card, selectApplet and closeChannel take and release exclusive
 * access, and onReset disconnects. sendApdu converts each command to a CommandAPDU and transmits
 * it on the basic channel. The card field set by prepareCommands is shared by all of these, and
 * cardRemoved records whether a removed-card error has already been retried.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

class SmartCardSession extends SmartCardAppletBase {
    
    private CardTerminal terminal;
    
    private Card card;
    private boolean cardRemoved;
    
    
    SmartCardSession(CardTerminal terminal) {
        this.terminal = terminal;
    }
    
    
    @Override
    protected String getAppletName() {
        return terminal.getName();
    }

    @Override
    protected void prepareCommands() throws SmartCardException {
        try {
            // "*" lets the terminal use any available protocol.
            card = terminal.connect("*");
        } catch (Exception e) {
            throw new SmartCardException("0000", e);
        }
    }

    @Override
    protected void onReset() {
        try {
            // false disconnects without resetting the card.
            card.disconnect(false);
        } catch (Exception e) {
            // игнорируем
            e.printStackTrace();
        }
    }

    @Override
    protected ResponseApdu sendApdu(CommandApdu apdu) throws SmartCardException {
        CommandAPDU cardApdu = new CommandAPDU(apdu.getCla(), apdu.getIns(),
                apdu.getP1(), apdu.getP2(), apdu.getData(), apdu.getDataOffset(),
                apdu.getDataLength(), apdu.getNe());
        
        ResponseAPDU cardResponse = null;
        
        try {
            CardChannel channel = null;
            try {
                // getBasicChannel throws IllegalStateException once the card is disconnected; the
                // card is then reconnected and the channel fetched once more.
                channel = card.getBasicChannel();
            } catch (IllegalStateException e) {
                prepareCommands();
                channel = card.getBasicChannel();
            }
            if (channel == null) {
                throw new IllegalStateException("Card disconnected");
            }
            cardResponse = channel.transmit(cardApdu);
            // A success clears the flag, so a later removed-card error can be retried again.
            cardRemoved = false;
            return new ResponseApdu(cardResponse.getBytes());
            
        } catch (Exception e) {
            // При SCARD_W_REMOVED_CARD повторяем команду один раз.
            if (e.getMessage() != null && e.getMessage().indexOf("SCARD_W_REMOVED_CARD") != -1 && !cardRemoved) {
                cardRemoved = true;
                // The retry runs inside the catch block, so with the flag now set its failure
                // propagates instead of looping.
                return sendApdu(apdu);
            }
            e.printStackTrace();
            throw new SmartCardException("0000", e);
        }
    }

    @Override
    protected void selectApplet() throws SmartCardException {
        try {
            card.beginExclusive();
            authenticated = true;   // Пропускаем аутентификацию
        } catch (Exception e) {
            throw new SmartCardException("0000", e);
        }
    }

    @Override
    protected void closeChannel() {
        try {
            card.endExclusive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when endExclusive fails.
        authenticated = false;
    }

    @Override
    protected boolean isSessionValid() {
        try {
            return terminal.isCardPresent();
        } catch (Exception e) {
            return false;
        }
    }
    
    
    @Override
    protected String getAppletVersion() {
        // Reports the ATR as hex. When no card is connected it connects just for this and
        // disconnects in finally, and any failure returns null.
        boolean disconnectCard = false;
        try {
            if (card == null) {
                prepareCommands();
                disconnectCard = true;
            }
            if (card == null) {
                return null;
            }
            return CardSession.toHex(card.getATR().getBytes());
        } catch (Exception e) {
            return null;
        } finally {
            if (disconnectCard) {
                onReset();
            }
        }
    }

}
