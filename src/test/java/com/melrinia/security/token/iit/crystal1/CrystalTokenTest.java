package com.melrinia.security.token.iit.crystal1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.SessionContext;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The Crystal-1 token's jobs through its driver (CrystalDeviceApi) on the CrystalNative stand-in:
 * list, initialise, log in (and fail once), make a key, sign a hash, check it, change the PIN.
 */
class CrystalTokenTest {

    private static boolean verifies(byte[] publicKey, byte[] hash, byte[] signature) {
        DSTU4145Signer verifier = new DSTU4145Signer();
        verifier.initForVerifying(new DSTU4145PublicKey(DSTU4145ECParams.DEFAULT_7, publicKey));
        return verifier.verifySignature(hash, signature);
    }

    @Test
    void tokenIsInitialisedKeyMadeAndHashSignedWithThePin() {
        CrystalDeviceApi api = CrystalDeviceApi.getInstance();
        assertTrue(api.canBeUsed());
        assertEquals(1, api.enumDevices());
        DeviceContext token = api.getDeviceContext(0);
        assertEquals("12345", api.getSerialNumber(token));

        api.format(token);
        assertEquals(0, api.getState(token));
        api.init(token, "token", "1111".getBytes(), null);
        assertEquals(1, api.getState(token));

        DeviceException wrong = assertThrows(DeviceException.class, () -> api.openSession(token, "2222".getBytes()));
        assertEquals(202, wrong.getCode());
        assertEquals(" 15", wrong.getSuffix());

        SessionContext session = api.openSession(token, "1111".getBytes());
        assertEquals(0, api.generateKeypair(session));
        api.storePrivateKey(session, 0, 0, 77L, "key 1");
        assertEquals(1, api.enumKeypairs(session));
        assertEquals("key 1", api.getName(token));

        byte[] hash = "payment order 17: 32-byte hash..".getBytes(StandardCharsets.US_ASCII);
        byte[] signature = api.signHash(session, 0, hash);
        byte[] publicKey = api.getPublicKey(session, 0);
        assertTrue(verifies(publicKey, hash, signature));
        hash[0] ^= 1;
        assertFalse(verifies(publicKey, hash, signature));

        api.changePin(token, "1111".getBytes(), "3333".getBytes());
        api.closeSession(session);
        assertThrows(DeviceException.class, () -> api.openSession(token, "1111".getBytes()));
        api.closeSession(api.openSession(token, "3333".getBytes()));
    }
}
