/*
 * Pairs each environment parameter with an integer code. The codes are not consecutive, so use
 * getCode rather than ordinal().
 */
package com.melrinia.signer.entities;

public enum EnvInfoParam {

    USER_PROFILE(1),

    NETWORK_DEVICE(2),

    OS_GENERAL(3),

    EVENTS_START(9),

    DFP(12);

    private final int code;

    EnvInfoParam(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
