package com.melrinia.security.token.iit.crystal1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.LoginContext;
import com.melrinia.stubs.pcsc.CardHost;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Crystal-1 token's jobs as the program runs them (DeviceStorageHelper with the driver's
 * helper, Device, LoginContext, AccountManager, DevicePrivateKey) on the CrystalNative stand-in.
 */
class CrystalTokenTest {

    @BeforeAll
    static void installHost() {
        // the PC/SC host stand-in is the terminal factory of every token test
        CardHost.install();
        DeviceStorageHelper.initDeviceHelpers(CrystalDeviceHelper.class.getName());
    }

    @Test
    void tokenIsInitialisedAndItsNewKeySignsWhatItsPublicKeyVerifies() {
        Device token = null;
        for (Device device : DeviceStorageHelper.listConnectedDevices()) {
            if (device.getAPI() == CrystalDeviceApi.getInstance()) {
                token = device;
            }
        }
        assertEquals("12345", token.getSerialNumber());
        assertFalse(token.canDisplayText());
        token.format();
        LoginContext login = token.getLoginContext();
        login.getAccountManager().initAccessCodes("token", "123456", null);

        DeviceException wrong = assertThrows(DeviceException.class, () -> login.openSession("654321"));
        assertEquals(202, wrong.getCode());
        assertEquals(" 15", wrong.getSuffix());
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
    }
}
