package com.melrinia.security;

import com.melrinia.security.gost.CryptoFactory;

import java.security.SecureRandom;

/**
 * Crypto setup of the offline client before its first window: the pure-Java "std" factory,
 * its generator seeded from SecureRandom (as AppletLauncher.main does for the standalone client).
 */
public final class SecuritySetup {

    private SecuritySetup() {
    }

    public static void init() throws Exception {
        CryptoFactory.useInstance(CryptoFactory.STANDARD);
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        CryptoFactory.getInstance().getRndGenerator().setSeed(seed);
    }
}
