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
    String encodeBytes(byte[] bIdLongSit) {
        // bytes 4..7 hold the serial number, rendered as decimal
        byte[] bIdAsUl = new byte[4];
        System.arraycopy(bIdLongSit, 4, bIdAsUl, 0, 4);
        String strBuffer1 = Long.valueOf(CardSession.toHex(bIdAsUl), 16).toString();
        // Pads by exactly one zero, so a 9-digit value becomes 10 digits while shorter ones stay
        // short.
        if (strBuffer1.length() < 10) {
            strBuffer1 = new StringBuffer().append("0").append(strBuffer1).toString();
        }
        return strBuffer1;
    }

    static String parseHexSerial(char[] iSerial) {
        String serial = Long.valueOf(new String(iSerial).trim(), 16).toString();
        if (serial.length() < 10) {
            serial = new StringBuffer().append("0").append(serial).toString();
        }
        return serial;
    }

    @Override
    String decodeBytes(byte[] rutoken) {
        // Bytes 4 and 5 equal to 23 and 2 mark the second type; anything else falls back to
        // TYPE_ECP.
        return rutoken[4] == 23 && rutoken[5] == 2 ? "RUTOKEN_ECP_2" : "RUTOKEN_ECP";
    }
}
