/*
 * A toolkit for the trust-screen device that inherits the CryptoModuleC toolkit and replaces its
 * signing with a sequence of command APDUs. sign loads the token contents with the user PIN, sets
 * the key PIN and sends one setup command. It then streams the data to be signed in chunks, takes
 * the signature from the last response and sends a closing command. The token contents are cleared
 * on every exit, including failures.
 */
package com.melrinia.security.scard;

public class TrustScreen extends CryptoModuleC {
    TrustScreen(CardSession session) {
        super(session);
    }

    @Override
    public byte[] sign(int keyIndex, byte[] tbs) {
        byte[] signature;

        try {
            char[] userPin = getUserPin();

            readTokenContents(userPin);
            char[] keyPin = getKeyPin(keyIndex - 1);
            setKeyPin(keyIndex, keyPin);

            ResponseApdu resAPDU = channel.transmit(
                new CommandAPDU2(0x00, 0x22, (byte) 0xc1, (byte) 0xaa, new byte[]{
                    (byte)0x80, 0x01, 0x11, (byte)0x8b,0x01,0x02}));

            int pos, len;
            byte lastByte;

            // Splits tbs into pieces of at most 255 bytes; the last piece is marked 0x80 and
            // earlier ones 0xa0. For 600 bytes this sends 255 bytes with 0xa0, another 255 with
            // 0xa0, then 90 with 0x80.
            for (pos = 0; pos < tbs.length; pos += len) {
                len = tbs.length - pos;
                if (len <= 255)
                    lastByte = (byte) 0x80;
                else {
                    len = 255;
                    lastByte = (byte) 0xa0;
                }

                resAPDU = channel.transmit(
                    new CommandAPDU2(0x00, 0x2a, (byte)0x9e, lastByte, tbs, pos, len));
            }


            if (resAPDU == null)
                throw new SmartCardException(SmartCardException.DEFAULT_CODE);

            // Only the response to the final piece is kept, because each loop pass overwrites
            // resAPDU.
            signature = resAPDU.getData();
            channel.transmit(new CommandAPDU2(0x00,0x22,0xf3,0x00));
        } finally {
            clearTokenContents();
        }

        return signature;
    }

    @Override
    public boolean isTrustScreen() {
        return true;
    }

    @Override
    public boolean setTrustSignDeviceFontSize(byte sz) {
        try {
            channel.transmit(new CommandAPDU2((byte) 0xbf,(byte) 0xbf,0x00,sz));
            return true;
        } catch (Exception e){
            return false;
        }
    }
}
