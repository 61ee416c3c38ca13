/*
 * Holds the keys that IBank2LetterExporter reads from a letter's document map; each value equals
 * its constant name, and CLN_ACCOUNT also serves directly as an output field name.
 */
package com.melrinia.ibank.export.machine.letters;

class LetterExportFields {
    public static final String DATE_DOC       = "DATE_DOC";
    public static final String NUM_DOC          = "NUM_DOC";
    public static final String REF              = "REF";
    public static final String SENDER           = "SENDER";
    public static final String RECIPIENT        = "RECIPIENT";
    public static final String BRANCH_NAME      = "BRANCH_NAME";
    public static final String MAILBOX_NAME     = "MAILBOX_NAME";
    public static final String SUBJ_LETTER      = "SUBJ_LETTER";
    public static final String LETTER_BODY      = "LETTER_BODY";
    public static final String CLN_ACCOUNT      = "CLN_ACCOUNT";

}
