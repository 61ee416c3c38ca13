/*
 * Gives the base builder the five field names of a card document, in the order listed.
 */
package com.melrinia.ui;

public class CardDocumentFields extends AbstractDocumentFieldsBuilder {

    @Override
    protected String[] getFieldNames() {
        return new String[]{
                "NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY"
        };
    }
}
