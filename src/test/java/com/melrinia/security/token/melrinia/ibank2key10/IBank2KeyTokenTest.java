package com.melrinia.security.token.melrinia.ibank2key10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.LoginContext;
import com.melrinia.security.token.melrinia.integra.IntegraDeviceApi;
import com.melrinia.security.token.melrinia.integra.IntegraDeviceHelper;
import com.melrinia.stubs.pcsc.CardHost;
import com.melrinia.stubs.pcsc.IBank2KeyCard;
import com.melrinia.stubs.pcsc.IntegraCard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The iBank2Key token's jobs as the program runs them (DeviceStorageHelper with the driver's
 * helper, Device, LoginContext, AccountManager, DevicePrivateKey) on the card stand-in behind a
 * PC/SC terminal; and the integra card's, whose stand-in card runs the same applet.
 */
class IBank2KeyTokenTest {
    private static final String TERMINAL = "MELRINIA USB-Token iBank2key 0";
    private static final String INTEGRA_TERMINAL = "Stub card reader 1";

    @BeforeAll
    static void installHost() {
        CardHost.install();
        DeviceStorageHelper.initDeviceHelpers(IBank2KeyDeviceHelper.class.getName() + ";" + IntegraDeviceHelper.class.getName());
    }

    @AfterEach
    void removeCard() {
        CardHost.insert(TERMINAL, null);
        CardHost.insert(INTEGRA_TERMINAL, null);
    }

    @Test
    void keyMadeOnTheTokenSignsAndIsStoredRenamedAndDeleted() {
        CardHost.insert(TERMINAL, new IBank2KeyCard(new byte[] {1, 2, 3, 4}));
        Device token = connected(IBank2KeyDevice.getInstance());
        assertEquals("01020304", token.getSerialNumber());
        LoginContext login = token.getLoginContext();
        DevicePrivateKey key = storeNewKey(token, "12345678");

        byte[] document = "payment order 17".getBytes(StandardCharsets.UTF_8);
        byte[] signature = key.getSignEngine().sign(document);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(), document, signature));
        assertFalse(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(),
                "payment order 71".getBytes(StandardCharsets.UTF_8), signature));

        key.setName("key 2");
        key.store();
        login.getAccountManager().changePin("123456", "654321");
        login.closeSession();
        login.openSession("654321");
        assertEquals(Arrays.asList("key 2"), token.getKeyNames());
        token.deleteKeyByName("key 2");
        assertTrue(token.getKeyNames().isEmpty());
    }

    @Test
    void integraCardCountsAWrongPinAndItsKeySignsAndIsThereWhenTheCardIsPutBack() {
        IntegraCard card = new IntegraCard(new byte[] {5, 6, 7, 8});
        CardHost.insert(INTEGRA_TERMINAL, card);
        Device token = connected(IntegraDeviceApi.getInstance());
        DevicePrivateKey key = storeNewKey(token, null);
        for (String text : new String[] {"payment order 17", "payment order 18"}) {
            byte[] document = text.getBytes(StandardCharsets.UTF_8);
            assertTrue(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(), document,
                    key.getSignEngine().sign(document)));
        }
        token.getLoginContext().closeSession();

        CardHost.insert(INTEGRA_TERMINAL, null);
        DeviceStorageHelper.listConnectedDevices();
        CardHost.insert(INTEGRA_TERMINAL, card);
        Device reopened = connected(IntegraDeviceApi.getInstance());
        reopened.getLoginContext().openSession("123456");
        assertEquals(Arrays.asList("key 1"), reopened.getKeyNames());
    }

    private static Device connected(DeviceAPI driver) {
        DeviceStorageHelper.needRefresh();
        for (Device device : DeviceStorageHelper.listConnectedDevices()) {
            if (device.getAPI() == driver) {
                return device;
            }
        }
        return null;
    }

    /**
     * Sets the token's codes, sees a wrong PIN refused with 9 tries left, logs in and stores a new
     * key pair as "key 1" (external id 77).
     */
    private static DevicePrivateKey storeNewKey(Device token, String puk) {
        LoginContext login = token.getLoginContext();
        login.getAccountManager().initAccessCodes("token", "123456", puk);
        DeviceException wrong = assertThrows(DeviceException.class, () -> login.openSession("654321"));
        assertEquals(" 9", wrong.getSuffix());
        login.openSession("123456");
        token.generateKeypair();
        DevicePrivateKey key = (DevicePrivateKey) token.getGeneratedPrivateKey();
        key.setName("key 1");
        key.setKeypairId(77L);
        key.store();
        return key;
    }
}
