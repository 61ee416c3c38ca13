package com.melrinia.security.token.author.securetoken318;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.token.AuthorJNI;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.LoginContext;
import com.melrinia.stubs.pcsc.CardHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Author token's jobs as the program runs them (DeviceStorageHelper with the driver's helper,
 * Device, LoginContext, AccountManager, DevicePrivateKey) on the AuthorJNI stand-in. With a PC/SC
 * host the driver lists only device ids that name a terminal, so one holds a card of no use.
 */
class SecureTokenTest {

    /** A card that knows no command: the token is not driven over PC/SC. */
    private static final CardHost.Applet NO_COMMANDS = new CardHost.Applet() {
        public byte[] getAtr() {
            return new byte[] {0x3B, 0x00};
        }

        public byte[] process(byte[] command) {
            return new byte[] {0x6D, 0x00};
        }
    };

    @BeforeAll
    static void installHost() throws Exception {
        File state = File.createTempFile("authortoken", ".dat");
        state.delete();
        state.deleteOnExit();
        System.setProperty("authorjni.file", state.getPath());
        CardHost.install();
        DeviceStorageHelper.initDeviceHelpers(AuthorTokenDeviceHelper.class.getName());
    }

    @AfterEach
    void removeCard() {
        CardHost.insert(AuthorJNI.DEVICE_ID, null);
    }

    @Test
    void tokenTakesItsCodesAndItsNewKeySignsWhatItsPublicKeyVerifies() {
        CardHost.insert(AuthorJNI.DEVICE_ID, NO_COMMANDS);
        DeviceStorageHelper.needRefresh();
        Device token = null;
        for (Device device : DeviceStorageHelper.listConnectedDevices()) {
            if (device.getAPI() == SecureToken318Device.getInstance()) {
                token = device;
            }
        }
        assertEquals("Secure Token 318", token.getProductName());
        LoginContext login = token.getLoginContext();
        login.getAccountManager().initAccessCodes("token", "123456", "12345678");

        DeviceException wrong = assertThrows(DeviceException.class, () -> login.openSession("654321"));
        assertEquals(" 6", wrong.getSuffix());
        login.openSession("123456");
        token.generateKeypair();
        DevicePrivateKey key = (DevicePrivateKey) token.getGeneratedPrivateKey();
        key.setName("key 1");
        key.setKeypairId(77L);
        key.store();

        byte[] document = "payment order 17".getBytes(StandardCharsets.UTF_8);
        byte[] signature = key.getSignEngine().sign(document);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(), document, signature));
        assertFalse(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(),
                "payment order 71".getBytes(StandardCharsets.UTF_8), signature));

        login.getAccountManager().changePin("123456", "654321");
        login.closeSession();
        assertThrows(DeviceException.class, () -> login.openSession("123456"));
        login.openSession("654321");
        assertEquals(Arrays.asList("key 1"), token.getKeyNames());

        // A future key, once activated, leaves the future slot empty.
        token.generateKeypair();
        DevicePrivateKey future = (DevicePrivateKey) token.getGeneratedPrivateKey();
        future.setName("key 2");
        future.setKeypairId(78L);
        future.store();
        SecureToken318Device api = SecureToken318Device.getInstance();
        api.activateFutureKey(login.getSessionContext(), 0, 1);
        assertEquals(1, api.enumKeypairs(login.getSessionContext()));
        assertEquals(78L, api.getKeypairInfo(login.getSessionContext(), 0).getExtId());
        assertNull(api.getKeypairInfo(login.getSessionContext(), 0).getFutureKeyId());
    }
}
