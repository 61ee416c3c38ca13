/*
 * Supplies the inherited document-fields builder with six field names for a card request, in a
 * fixed order.
 */
package com.melrinia.ui;

public class CardRequestFields extends AbstractDocumentFieldsBuilder {
    @Override
    protected String[] getFieldNames() {
        return new String[]{
                "NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY",
                "LIMIT_OVERDRAFT"
        };
    }
}
