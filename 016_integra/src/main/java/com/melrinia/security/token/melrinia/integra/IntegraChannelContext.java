package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.Gost28147Mac;
import com.melrinia.security.gepard.Cipher;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * The channel to a card's storage area as SmartCardCommands works it: the card channel, the
 * card's ATR description for error reports, the references of its PIN and keys, and, once
 * secure messaging is on, the session cipher and MAC. State 0 is open; a closed channel is 1.
 */
public final class IntegraChannelContext {
    private final CardChannel channel;
    private final String atrInfo;
    private final byte[] pinBuffer;
    private final byte[] keyBuffer;
    private int channelState = 0;
    private Cipher cipher = null;
    private Gost28147Mac mac = null;

    IntegraChannelContext(CardChannel channel, String atrInfo, byte[] pinBuffer, byte[] keyBuffer) {
        this.channel = channel;
        this.atrInfo = atrInfo;
        this.pinBuffer = pinBuffer;
        this.keyBuffer = keyBuffer;
    }

    CardChannel getChannel() {
        return channel;
    }

    String getAtrInfo() {
        return atrInfo;
    }

    byte[] getPinBuffer() {
        return pinBuffer;
    }

    byte[] getKeyBuffer() {
        return keyBuffer;
    }

    int getChannelState() {
        return channelState;
    }

    /**
     * True while a logical channel (not the basic one) is open to the storage area.
     */
    boolean isLogicalChannel() {
        return channelState == 0 && channel.getChannelNumber() != 0;
    }

    boolean isSecured() {
        return cipher != null && mac != null;
    }

    void enableSecureMessaging(Cipher cipher, Gost28147Mac mac) {
        this.cipher = cipher;
        this.mac = mac;
    }

    void disableSecureMessaging() {
        cipher = null;
        mac = null;
    }

    Cipher getCipher() {
        return cipher;
    }

    Gost28147Mac getMac() {
        return mac;
    }

    /**
     * Drops secure messaging and closes the channel; the basic channel stays open on the card.
     */
    void closeLogicalChannel() {
        disableSecureMessaging();
        if (channel.getChannelNumber() != 0) {
            try {
                channel.close();
            } catch (CardException e) {
                // the card is gone: the channel is closed anyway
            }
        }
        channelState = 1;
    }
}
