package com.melrinia.security.gost;

/**
 * Session of a Rutoken ECP 2.0 reached through its PKCS#11 module: the same PKCS#11 key store as
 * Pkcs11GostKeystore, with the token's decimal serial and its user PIN reference.
 */
class GostCardKeyStore extends Pkcs11GostKeystore {

    /**
     * Reference of the user PIN that a VERIFY without data queries after a wrong PIN.
     */
    private static final int USER_PIN_REFERENCE = 0x02;

    GostCardKeyStore(SmartCardAppletBase channel, Pkcs11Token token) {
        super(channel, token);
    }

    @Override
    protected void handleCardError(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandApdu(0x00, 0x20, 0x00, USER_PIN_REFERENCE));
        } else if ("CKR_ARGUMENTS_BAD".equals(e.getMessage())) {
            throw new SmartCardException("00A2");
        }
        translateError(e);
    }

    @Override
    protected void translateError(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandApdu(0x00, 0x20, 0x00, USER_PIN_REFERENCE));
        }
        if (Pkcs11Token.errorCodes.containsKey(e.getMessage()))
            throw new SmartCardException(Pkcs11Token.errorCodes.getProperty(e.getMessage()));
        else
            throw new SmartCardException(e.getMessage());
    }

    /**
     * The slot whose token serial, read as hex and written in decimal as the card reports it,
     * equals serialNumber; -1 when there is none or no module.
     */
    static long findSlotBySerial(Pkcs11Token token, String serialNumber) {
        if (token == null || token.pkcs11 == null)
            return -1;
        try {
            long[] slots = token.getSlotList(true);
            for (int i = 0; i < slots.length; i++) {
                if (serialNumber.equalsIgnoreCase(RutokenInfo.parseHexSerial(token.getTokenInfo(slots[i]).serialNumber)))
                    return slots[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
