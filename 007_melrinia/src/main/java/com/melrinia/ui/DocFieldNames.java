/*
 * Holds the string keys for document fields such as date, number, reference, sender, recipient,
 * mailbox, letter subject and body, and client account, so that callers share one spelling of each
 * key.
 */
package com.melrinia.ui;

class DocFieldNames {
    public static final String DATE_DOC_KEY = "DATE_DOC";
    public static final String NUM_DOC_KEY = "NUM_DOC";
    public static final String REF_KEY = "REF";
    public static final String SENDER_KEY = "SENDER";
    public static final String RECIPIENT_KEY = "RECIPIENT";
    public static final String BRANCH_NAME_KEY = "BRANCH_NAME";
    public static final String MAILBOX_NAME_KEY = "MAILBOX_NAME";
    public static final String SUBJ_LETTER_KEY = "SUBJ_LETTER";
    public static final String LETTER_BODY_KEY = "LETTER_BODY";
    public static final String CLN_ACCOUNT_KEY = "CLN_ACCOUNT";
}
