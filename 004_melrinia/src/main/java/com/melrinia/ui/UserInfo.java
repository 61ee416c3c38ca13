package com.melrinia.ui;

/**
 * One entry of the user list (users.txt): the login as key and the stored user id as name. The
 * combo boxes show the key; NEW_USER stands for registering another user.
 */
public class UserInfo {

    public static final UserInfo NEW_USER = new UserInfo(null, null);

    private final String key;
    private final String name;

    public UserInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    /** The id under which the user's profile (<uid>.xml) is kept. */
    public String getUid() {
        return name;
    }

    public String toString() {
        return key == null ? "" : key;
    }
}
