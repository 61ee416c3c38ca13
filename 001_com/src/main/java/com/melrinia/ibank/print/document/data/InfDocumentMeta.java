/*
 * Lets print code map a meta name, such as the DATE, NUMBER or CARD_NUMBER keys below, to the name
 * of a document field.
 */
package com.melrinia.ibank.print.document.data;

public interface InfDocumentMeta {

    public static final String DM_DATE = "DATE";
    public static final String DM_NUMBER = "NUMBER";
    public static final String DM_CARD_NUMBER = "CARD_NUMBER";

    boolean hasFieldNameByMeta(String metaName);

    String getFieldNameByMeta(String metaName);

    boolean isSingleRecipient();
}
