/*
 * Runs smart-card key operations through a PKCS#11 wrapper, and lists certificates by sending a
 * raw APDU over the card channel. Key generation, deletion and signing each call login with the
 * cached PIN first and logout in a finally block, so every operation opens and closes its own
 * session. checkInitialized sets isUserPinFileExists, which login reads to decide whether to
 * authenticate. cachedPasswords holds the user PIN in slot 127 and key passwords in per-key slots.
 * Every PKCS11Exception goes through handlePKCS11Exception, which always throws.
 */
package com.melrinia.security.scard;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_SIGN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VERIFY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_INITIALIZED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RO_USER_FUNCTIONS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RW_USER_FUNCTIONS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CryptoTokenEP extends JacartaGost {

    /**
     * Attribute selector passed to readAttribute and writeAttribute in listCertificates to read
     * and fill the CKA_ID value of key objects on the card.
     */
    private static final byte[] keyIdMarker = new byte[]{2, 1, 0, 0};

    protected PKCS11Wrapper pkcs11Wrapper;

    /**
     * The wrapper must be assigned before checkInitialized runs, because that method returns false
     * when the wrapper is null.
     */
    CryptoTokenEP(final CardChannel2 cardChannel, final PKCS11Wrapper pkcs11Wrapper) {
        super(cardChannel);
        this.pkcs11Wrapper = pkcs11Wrapper;
        isInitialized = checkInitialized();
    }

    @Override
    protected boolean checkInitialized() {
        if (pkcs11Wrapper == null) {
            return false;
        }

        pkcs11Wrapper.checkInitialized();
        try {
            CK_TOKEN_INFO tokenInfo = pkcs11Wrapper.C_GetTokenInfo();
            // Masks one flag bit out of the token flags; any other bits set in the flags do not
            // affect the result. The value is kept for login, which skips C_Login when no user PIN
            // is set.
            isUserPinFileExists = (tokenInfo.flags & (CKF_USER_PIN_INITIALIZED)) == CKF_USER_PIN_INITIALIZED;
            return (tokenInfo.flags & CKF_TOKEN_INITIALIZED) == CKF_TOKEN_INITIALIZED;
        } catch (PKCS11Exception e) {
            // handlePKCS11Exception always throws, so the return below it is only there to satisfy
            // the compiler.
            handlePKCS11Exception(e);
            return false;
        }
    }

    @Override
    protected void login(char[] pin) {
        pkcs11Wrapper.checkInitialized();
        try {
            // A read-write session is opened because the callers of login go on to create and
            // destroy token objects.
            pkcs11Wrapper.C_OpenSession(CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
            if (isUserPinFileExists) {
                // The cached PIN is cleared before C_Login, so if login throws, no earlier PIN
                // stays cached; a copy of the PIN is stored only after login succeeds.
                cachedPasswords.set(127, null);
                pkcs11Wrapper.C_Login(CKU_USER, pin);
                cachedPasswords.set(127, pin.clone());
            }
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            handlePKCS11Exception(e);
        }
    }

    @Override
    protected void logout() {
        pkcs11Wrapper.checkSessionOpen();
        try {
            // log out only if a user is logged in to the session
            CK_SESSION_INFO sessionInfo;
            // C_Logout is called only when the session state shows a logged-in user, so public
            // sessions skip it and go straight to being closed.
            if ((sessionInfo = pkcs11Wrapper.C_GetSessionInfo()).state == CKS_RO_USER_FUNCTIONS
                    || sessionInfo.state == CKS_RW_USER_FUNCTIONS) {
                pkcs11Wrapper.C_Logout();
            }
            // The session is closed whether or not a logout happened.
            pkcs11Wrapper.C_CloseSession();
        } catch (PKCS11Exception e) {
            handlePKCS11Exception(e);
        }
    }

    @Override
    public void changeUserPin(char[] puk) {
        // PIN change is not supported by this token type and always fails with code 9500.
        throw new SmartCardException("9500");
    }

    @Override
    final List listCertificates(CardChannel2 channel) {
        List certs = new ArrayList<>();
        ApduCommand apduCommand = new ApduCommand(-128, 0x11, 0x10, 0);
        ApduResponse resp = cardChannel.transmit(apduCommand);
        // Any status other than 0x9000 returns an empty list.
        if (resp.getStatusWord() == 0x9000) {
            byte[] res = resp.getData();
            // Response layout: one leading byte, a two-byte object count at offset 1, then
            // three-byte entries made of a two-byte key id and a one-byte type.
            short totalObj = MultiSoftToolkit.readShort(res, 1);
            for (int i = 0; i < totalObj; i++) {
                // Entry offset is 3 + 3*i. For example, i = 2 gives offset 9, with the key id at
                // bytes 9 and 10 and the type at byte 11.
                short keyIdIdx = (short) (1 + 2 + i * 3);
                short keyId = MultiSoftToolkit.readShort(res, keyIdIdx);
                byte type = res[keyIdIdx + 2];
                // Only entries of type 1 are examined, and only those whose metadata attribute
                // reads as non-null are added to the result.
                if (type == 1) {
                    byte[] metadata = readAttribute(keyId, META_INF_ATTR, true);
                    if (metadata != null) {
                        certs.add(metadata);
                        // assign the CKA_ID to both key objects if it is missing
                        if (readAttribute(keyId, keyIdMarker, true) == null) {
                            final byte[] value_of_kek = new byte[2];
                            MultiSoftToolkit.writeShort(value_of_kek, (short) 0, keyId);
                            writeAttribute(keyId, keyIdMarker, value_of_kek);
                            System.out.println("Update CKA_ID: " + MultiSoftToolkit.toHexString(value_of_kek) + ", keyId:" + keyId);
                        }
                        // The object at keyId + 1 receives the same two-byte value as keyId, so
                        // both objects carry one shared CKA_ID.
                        if (readAttribute(keyId + 1, keyIdMarker, true) == null) {
                            final byte[] value_of_kek = new byte[2];
                            MultiSoftToolkit.writeShort(value_of_kek, (short) 0, keyId);
                            writeAttribute(keyId + 1, keyIdMarker, value_of_kek);
                            System.out.println("Update CKA_ID: " + MultiSoftToolkit.toHexString(value_of_kek) + ", keyId:" + (keyId + 1));
                        }
                    }
                }
            }
        }
        return certs;
    }

    @Override
    public byte[] generateKeyPair(final int keyIndex, final String params, byte[] seed) {
        // The seed must be non-null and exactly 32 bytes long; any other value fails before a
        // session is opened.
        if (seed == null || seed.length != 32) {
            throw new SmartCardException("invalid seed: " + seed);
        }
        try {
            login(getCachedPin());
            byte[] ID = new byte[2];
            // keyIndex is narrowed to a short and becomes the two-byte CKA_ID shared by both
            // generated keys.
            MultiSoftToolkit.writeShort(ID, (short) 0, (short) keyIndex);
            CK_ATTRIBUTE ckAttribute;
            CK_ATTRIBUTE ckHash;
            // A null params value makes this switch throw NullPointerException. The 2012-256 sets
            // reuse the 2001 CryptoPro curve attributes and pair them with the 2012-256 hash
            // attribute.
            switch (params) {
                case "id-GostR3410-2001-CryptoPro-A-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
                    ckHash = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
                    break;
                case "id-GostR3410-2001-CryptoPro-B-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
                    ckHash = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
                    break;
                case "id-GostR3410-2001-CryptoPro-C-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
                    ckHash = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
                    break;
                case "id-GostR3410-2012-256-CryptoPro-A-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
                    ckHash = PKCS11Wrapper.GOST3411_2012_256_ALG;
                    break;
                case "id-GostR3410-2012-256-CryptoPro-B-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
                    ckHash = PKCS11Wrapper.GOST3411_2012_256_ALG;
                    break;
                case "id-GostR3410-2012-256-CryptoPro-C-ParamSet":
                    ckAttribute = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
                    ckHash = PKCS11Wrapper.GOST3411_2012_256_ALG;
                    break;
                case "id-tc26-gost-3410-12-512-paramSetA":
                    ckAttribute = PKCS11Wrapper.GOST3410_2012_TC26_A;
                    ckHash = PKCS11Wrapper.GOST3411_2012_512_ALG;
                    break;
                case "id-tc26-gost-3410-12-512-paramSetB":
                    ckAttribute = PKCS11Wrapper.GOST3410_2012_TC26_B;
                    ckHash = PKCS11Wrapper.GOST3411_2012_512_ALG;
                    break;
                default:
                    throw new IllegalArgumentException("unknown params: " + params);
            }
            CK_ATTRIBUTE[] privKeyTemplate = new CK_ATTRIBUTE[6];
            privKeyTemplate[0] = new CK_ATTRIBUTE(CKA_TOKEN, true);
            privKeyTemplate[1] = new CK_ATTRIBUTE(CKA_ID, ID);
            privKeyTemplate[2] = new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY);
            privKeyTemplate[3] = new CK_ATTRIBUTE(CKA_PRIVATE, true);
            privKeyTemplate[4] = new CK_ATTRIBUTE(CKA_SIGN, true);
            // The private template carries only the curve parameters, while the public template
            // below carries both the curve parameters and the hash attribute.
            privKeyTemplate[5] = ckAttribute;
            CK_ATTRIBUTE[] pubKeyTemplate = new CK_ATTRIBUTE[6];
            pubKeyTemplate[0] = new CK_ATTRIBUTE(CKA_TOKEN, true);   // токен
            pubKeyTemplate[1] = new CK_ATTRIBUTE(CKA_ID, ID);   // идентификатор ключа
            pubKeyTemplate[2] = new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY);
            pubKeyTemplate[3] = new CK_ATTRIBUTE(CKA_VERIFY, true);    // проверка подписи
            pubKeyTemplate[4] = ckAttribute;   // пар-ры ключа
            pubKeyTemplate[5] = ckHash;  // хэш-функция
            // CKM_GOSTR3410_KEY_PAIR_GEN
            CK_MECHANISM mechanism = new CK_MECHANISM(0x1200L);
            pkcs11Wrapper.C_GenerateKeyPair(mechanism, pubKeyTemplate, privKeyTemplate);
            // The new key is given DEFAULT_PASS, and a copy is cached under keyIndex so later
            // calls can find it through getCachedPassword.
            setKeyPass((byte) keyIndex, DEFAULT_PASS);
            cachedPasswords.set(keyIndex, DEFAULT_PASS.clone());
            return getPublicKeyImpl(keyIndex);
        } catch (PKCS11Exception e) {
            // Exceptions are converted and rethrown; the finally block still logs out first.
            handlePKCS11Exception(e);
            return null;
        } finally {
            logout();
        }
    }

    @Override
    public void deleteKey(final int keyIndex) {
        try {
            login(getCachedPin());
            // The cached key password is checked before anything is destroyed. The private object
            // is destroyed before the public one.
            verifyPassword(keyIndex, getCachedPassword(keyIndex));
            long privKey = pkcs11Wrapper.findKeyHandle(keyIndex, true);
            pkcs11Wrapper.C_DestroyObject(privKey);
            long pubKey = pkcs11Wrapper.findKeyHandle(keyIndex, false);
            pkcs11Wrapper.C_DestroyObject(pubKey);
        } catch (PKCS11Exception e) {
            handlePKCS11Exception(e);
        } finally {
            logout();
        }
    }

    @Override
    public byte[] sign(int keyIndex, byte[] digest) {
        byte[] sign = null;
        try {
            login(getCachedPin());
            // The password comes from cache slot keyIndex - 1, while keyIndex itself is passed to
            // setKey and used as the key handle for C_SignInit.
            final char[] keyPin = getCachedPassword(keyIndex - 1);
            setKey(keyIndex, keyPin);
            try {
                // CKM_GOSTR3410
                pkcs11Wrapper.C_SignInit(new CK_MECHANISM(0x1201L), keyIndex);
                sign = pkcs11Wrapper.C_Sign(digest);
            } catch (PKCS11Exception e) {
                handlePKCS11Exception(e);
            }
        } finally {
            logout();
        }
        // Runs after logout and outside the try, so it only sees a signature that C_Sign actually
        // returned; any failure has already thrown.
        MultiSoftToolkit.swapByteOrder(sign, 0, sign, 0, 64, 64);
        return sign;
    }

    protected void handlePKCS11Exception(PKCS11Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            TokenApduCommands apdu = (TokenApduCommands) apduCommands;
            byte[] resp = apdu.getPinCounters();
            // Remaining attempts are computed as byte 11 minus byte 12 of the PIN counter
            // response. For example, 10 and 7 give 3, which produces code 63C3.
            byte remainMinus = (byte) (resp[11] - resp[12]);
            throw new SmartCardException("63C" + Integer.toHexString(remainMinus));
        }

        // Other messages are looked up in pkcs11CodeMap; messages with no mapping become a plain
        // RuntimeException.
        if (PKCS11Wrapper.pkcs11CodeMap.containsKey(e.getMessage())) {
            throw new SmartCardException(PKCS11Wrapper.pkcs11CodeMap.getProperty(e.getMessage()));
        } else {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Only slots with a token present are searched. The serial is built from the token info
     * without trimming and compared case-insensitively, so any padding in that field must match.
     * The method returns -1 when there are no slots, when no serial matches, or when any exception
     * occurs, including a null serialToFind.
     */
    static long findSlotBySerial(PKCS11Wrapper pkcs11, String serialToFind) {
        try {
            long[] slots = pkcs11.C_GetSlotList(true);
            if (slots.length == 0) {
                return -1;
            }
            for (int i = 0; i < slots.length; i++) {
                CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(slots[i]);
                String serial = new String(info.serialNumber);
                if (serialToFind.equalsIgnoreCase(serial)) {
                    return slots[i];
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}
