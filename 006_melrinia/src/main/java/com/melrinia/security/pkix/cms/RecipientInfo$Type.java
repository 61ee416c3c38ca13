package com.melrinia.security.pkix.cms;

/**
 * The KEY_ARGEE spelling is used throughout; rename every use together.
 */
public enum RecipientInfo$Type {
    KEY_TRANS_RECIPIENT_INFO,
    KEY_ARGEE_RECIPIENT_INFO,
    KEK_RECIPIENT_INFO,
    PASSWORD_RECIPIENT_INFO,
    OTHER_RECIPIENT_INFO;

    /**
     * A fresh copy on each call keeps the shared values array unchanged.
     */
    public static RecipientInfo$Type[] copyValues() {
        return values().clone();
    }
}
