/*
 * Adds a CONFIRMATION_TEXT message to user content for a balance confirmation document whose
 * confirmed slot is unset. The raw content array is read by position: slot 5 is that slot, slot 8
 * the array of rows, and slot 6 of each row a Long marker that selects which of two fixed messages
 * is used.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

public class BalanceConfirmationUserContentPreparer
        implements IUserDataContentPreparer {

    /**
     * Positions inside the raw content arrays; they must match the document layout, since values
     * are read by index without checks.
     */
    private static final int CONTENT_ROW_FLAG_INDEX = 6;

    private static final int CONTENT_ITEMS_INDEX = 8;

    private static final int CONTENT_CONFIRMED_INDEX = 5;

    public void prepare(PersistentDocument doc, Map content) {

        Object[] docContent = doc.getContent();

        // если признак подтверждения остатков не заполнен
        if (docContent[CONTENT_CONFIRMED_INDEX] == null) {
            // Becomes true as soon as one row's marker is anything other than Long 0, including
            // null; e.g. markers 0, 0, 1 select the first message, all zeros the second.
            boolean hasZeroRows = false;
            Long zero = new Long(0);

            // Slot 8 must be non-null here, and each item an Object array of at least seven
            // elements.
            Object[] items = (Object[]) docContent[CONTENT_ITEMS_INDEX];

            for (int i = 0; i < items.length; i++) {
                Object item = items[i];
                Object[] itemFields = (Object[]) item;
                if (!zero.equals(itemFields[CONTENT_ROW_FLAG_INDEX])) {
                    hasZeroRows = true;
                    break;
                }
            }

            String confirmationText;
            if (hasZeroRows) {
                confirmationText = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435" +
                                   " \u043e\u0441\u0442\u0430\u0442\u043a\u043e\u0432 \u043f\u043e \u0441\u0447\u0435\u0442\u0430\u043c, \u043d\u0435 \u043f\u043e\u0437\u0434\u043d\u0435\u0435 31 \u044f\u043d\u0432\u0430\u0440\u044f";
            } else {
                confirmationText = "\u0415\u0441\u043b\u0438 \u0432\u0441\u0435 \u043e\u0441\u0442\u0430\u0442\u043a\u0438 \u0443\u043a\u0430\u0437\u0430\u043d\u044b \u0432\u0435\u0440\u043d\u043e," +
                                   " \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0439\u0442\u0435 \u043d\u0430 \u044d\u0442\u043e\u0442 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442";
            }

            // When the confirmed slot is filled, nothing is added and the template gets no
            // CONFIRMATION_TEXT.
            content.put("CONFIRMATION_TEXT", confirmationText);
        }

    }

}
