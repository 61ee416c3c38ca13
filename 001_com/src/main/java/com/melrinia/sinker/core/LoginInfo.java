/*
 * ORM record of one login with time, address, result, channel and the credential used; its natural
 * order puts newest first.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * LoginInfo - класс, хранящий данные о входе пользователя.
 */

public class LoginInfo extends JeevesOrm implements Comparable {

    /**
     * Values for credentialType, each an index into CREDENTIAL_NAMES, so ENVELOPE and PASS map to
     * one display name.
     */
    public static final int KEY = 0;
    public static final int ENVELOPE = 1;
    public static final int PASS = 2;
    public static final int OTP = 3;
    public static final int DOUBLE = 4;

    public static final String[] CREDENTIAL_NAMES = {"Ключ ЭП", "Обычная аутентификация",
            "Обычная аутентификация", "OTP-аутентификация", "Двухфакторная аутентификация"};


    public Date time;
    public String address;
    public String isAllowed;
    public String authResult;
    public int signGroup;
    public String channel;
    public String region;

    public long credentialId;
    public String zCredentialOwnerName;
    public int credentialType; // см CREDENTIAL_NAMES
    public String zLogin;

    /**
     * A later time returns -1, e.g. 10:00 against 09:00 gives -1, so it sorts first; a null time
     * throws.
     */
    public int compareTo(Object obj) {
        if (this.time.after(((LoginInfo) obj).time))
            return -1;
        else if (this.time.before(((LoginInfo) obj).time))
            return 1;
        else
            return 0;
    }


}
