/*
 * Reads certificate and private key data from a Rutoken over APDUs, and turns card data into a
 * decimal serial or a model name.
 */
package com.melrinia.security.gost;

class RutokenInfo
extends TokenHandler {
    static final String TYPE_ECP = "RUTOKEN_ECP";
    static final String TYPE_ECP_2 = "RUTOKEN_ECP_2";
    SmartCardAppletBase token;

    RutokenInfo(SmartCardAppletBase token) {
        this.token = token;
    }

    @Override
    byte[] getCertificate() {
        CommandApdu apdu = new CommandApdu(0, 202, 1, 129, 8);
        return this.token.transmit(apdu, -1).getData();
    }

    @Override
    byte[] getPrivateKey() {
        CommandApdu apdu = new CommandApdu(0, 202, 1, 137, 12);
        return this.token.transmit(apdu, -1).getData();
    }

    @Override
    String encodeBytes(byte[] data) {
        // bytes 4..7 hold the serial number, rendered as decimal
        byte[] serialBytes = new byte[4];
        System.arraycopy(data, 4, serialBytes, 0, 4);
        // The four bytes are read as an unsigned hex number. For example, 00 00 01 00 gives hex
        // 100, which is 256 in decimal and is then padded to 0256.
        String serial = Long.valueOf(CardSession.toHex(serialBytes), 16).toString();
        // Only one zero is prepended, so shorter serials stay under ten digits.
        if (serial.length() < 10) {
            serial = new StringBuffer().append("0").append(serial).toString();
        }
        return serial;
    }

    static String parseHexSerial(char[] iSerial) {
        String serial = Long.valueOf(new String(iSerial).trim(), 16).toString();
        // Same rule as encodeBytes, applied to a hex serial given as characters, with surrounding
        // whitespace trimmed first.
        if (serial.length() < 10) {
            serial = new StringBuffer().append("0").append(serial).toString();
        }
        return serial;
    }

    @Override
    String decodeBytes(byte[] data) {
        // Bytes 4 and 5 equal to 23 and 2 mark the second model; anything else is reported as the
        // first.
        return data[4] == 23 && data[5] == 2 ? TYPE_ECP_2 : TYPE_ECP;
    }
}
