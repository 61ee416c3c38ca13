/*
 * Enumerates operations on a document, each tied to a fixed integer code used for lookup and as
 * its string form. Codes run 0–26 and 29–47, with nothing at 27 or 28, and UNKNOWN carries -1.
 */
package com.melrinia.ui;

public enum DocumentOperationType {

    SAVE(0),

    SIGN(1),

    EXPORT(2),

    EXECUTE(3),

    REJECT(4),

    DELETE(5),

    SAVE_ATTACH(6),

    DELETE_ATTACH(7),

    SAVE_COMMENT(8),

    DELETE_COMMENT(9),

    SAVE_RECIPIENTS(10),

    SIGN_DELIVERY(11),

    DELIVERED_TO_CLIENT(12),

    SUBMIT(13),

    OTP_CONFIRM(14),

    SEND_FOR_CONFIRMATION (15),

    SEND_FOR_REJECTION(16),

    MTP_CONFIRM(17),

    TAN_CONFIRM(18),

    CONFIRM(19),

    IMPORT_ON_CONFIRMATION (20),

    CONFIRM_DOC (21),

    NOT_CONFIRM_DOC (22),

    UNLOAD (23),

    TO_ACCEPT (24),

    DISPOSE (25),

    DELIVERY (26),

    EXECUTE_SCHEDULED(29),

    SMS_CONFIRM(30),

    MAC_CONFIRM(31),

    DELETE_AFTER_REJECT(32),

    READ_DOCUMENT(33),

    APPROVE_DOCUMENT(34),

    CREATE_CRITERION(35),

    ACCEPT_CRITERION_GROUP (36),

    DECLINE_CRITERION_GROUP (37),

    TRANSFER_TO_CATALOG (38),

    EXPORT_AND_SIGN (39),

    EXECUTE_AND_SIGN (40),

    AGSES_CONFIRM (41),

    DELIVERY_AND_SIGN (42),

    ACCEPT_CRITERION_GROUP_AND_SIGN (43),

    TRANSFER_TO_ARCHIVE(44),

    MARK_FOR_SEND_TO_EDO(45),

    SEND_TO_EDO(46),

    SIGN_WITH_VISUALIZATION(47),

    UNKNOWN(-1);

    private int code;

    DocumentOperationType(int code) {
        this.code = code;
    }
    public int getCode() {

        return code;
    }

    /**
     * Overloads the built-in valueOf(String) with a linear search by code. An unlisted code such
     * as 27 throws IllegalArgumentException rather than returning UNKNOWN; -1 returns UNKNOWN.
     */
    public static DocumentOperationType valueOf(int code) {

        for (DocumentOperationType enumValue : values()) {
            if (enumValue.getCode() == code) {

                return enumValue;
            }
        }
        throw new IllegalArgumentException("Неизвестный код типа операции над документом: " + code);
    }

    /**
     * Prints the numeric code instead of the constant name, so SIGN prints as "1". name() still
     * gives the constant name, and the built-in valueOf(String) expects that name, not this text.
     */
    @Override
    public String toString() {

        return Integer.toString(code);
    }
}
