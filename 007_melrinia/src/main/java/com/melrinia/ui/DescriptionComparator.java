package com.melrinia.ui;

import java.util.Comparator;

/**
 * Orders message type codes by the names the message table shows for them
 * (OperationTableFormat); a code without a name sorts first.
 */
final class DescriptionComparator implements Comparator {
    public int compare(Object first, Object second) {
        return MessageSection.compareNullable(OperationTableFormat.getMessageTypeName(first),
                OperationTableFormat.getMessageTypeName(second));
    }
}
