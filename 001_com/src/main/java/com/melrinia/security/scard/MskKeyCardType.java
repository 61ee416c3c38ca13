/*
 * Talks to one card type over a CardSession. readSerial selects file 3F00 and then reads a data
 * object, formatSerial turns the returned ASCII into a printable serial, and the identity name is
 * fixed.
 */
package com.melrinia.security.scard;

import java.io.UnsupportedEncodingException;

class MskKeyCardType extends CardAdapter {

    private CardSession channel;

    MskKeyCardType(CardSession channel) {
        super();
        this.channel = channel;
    }

    final byte[] readSerial() {
        CommandApdu apdu = new CommandApdu(0x00, 0xA4, 0x00, 0x0C, new byte[]{0x3F, 0x00});

        ApduResponse response = this.channel.transmit(apdu);

        // A select answering 0x6A82 aborts before the second command is sent.
        if (response.getStatusWord() == 0x6A82)
            throw new SmartCardException("69A6");

        //Читаем серийный номер
        apdu = new CommandApdu(0x00, 0xCA, 0x00, 0xD1);

        response = this.channel.transmit(apdu);

        // Only a 0x9000 status with at least 12 data bytes is accepted.
        if (response.getStatusWord() != 0x9000 || response.getData().length < 12)
            throw new SmartCardException("69A6");

        return response.getData();
    }

    final byte[] readIdentity() {
        CommandApdu apdu = new CommandApdu(0x80, 0xFE, 0x00, 0x00);

        return this.channel.transmit(apdu, -1).getData();
    }

    String formatSerial(byte[] serial) {
        try {
            // Dashes are dropped and a leading "MELRINIA" is cut off; an odd-length result gets a
            // leading '0', so "MELRINIA-123" gives "0123".
            String res = new String(serial, "ASCII").replaceAll("-", "");
            // substring(5) drops five characters, so "MELRINIA123" becomes "INIA123" and then,
            // being odd in length, "0INIA123".
            if (res.startsWith("MELRINIA"))
                res = res.substring(5);

            return (res.length() % 2 == 0) ? res : "0" + res;

        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }

    final String formatIdentity(byte[] identity) {
        return "MSKEY_K";
    }

}
