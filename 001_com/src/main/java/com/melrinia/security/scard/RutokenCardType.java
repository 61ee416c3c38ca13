/*
 * Reads serial and identity data objects with GET DATA commands (INS CA) and turns them into a
 * decimal serial and a model name.
 */
package com.melrinia.security.scard;

final class RutokenCardType extends CardAdapter {

    private CardSession channel;

    RutokenCardType(CardSession channel) {
        this.channel = channel;
    }

    final byte[] readSerial() {
        CommandApdu apdu = new CommandApdu(0x00, 0xCA, 0x01, 0x81, 0x08);

        ApduResponse response = this.channel.transmit(apdu, -1);
        return response.getData();

    }

    final byte[] readIdentity() {
        CommandApdu apdu = new CommandApdu(0x00, 0xCA, 0x01, 0x89, 0x0C);

        ApduResponse response = this.channel.transmit(apdu, -1);
        return response.getData();
    }

    final String formatSerial(byte[] serial) {

        byte[] resArray = new byte[4];
        System.arraycopy(serial, 4, resArray, 0, 4);

        // Bytes 4 to 7 as hex are parsed in base 16 into a long because values up to 0xFFFFFFFF
        // overflow int; "00003039" gives "12345", which is padded once to "012345".
        String s = Long.valueOf(MultiSoftToolkit.toHexString(resArray), 16).toString();
        if (s.length() < 10)
            s = "0" + s;

        return s;
    }

    final String formatIdentity(byte[] identity) {
        if ((identity[4] == 0x17 || identity[4] == 0x18) && identity[5] == 0x02)
            return "RUTOKEN_ECP_2";
        else return "RUTOKEN_ECP";
    }
}
