/*
 * Exposes one call that opens a signer session through SignerSessionManager and returns the string
 * it gives back.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.SignerSessionManager;

@Bridge
public class SignerBridge {
    @BridgeMethod
    public String openSession() {
        return SignerSessionManager.openSession();
    }
}
