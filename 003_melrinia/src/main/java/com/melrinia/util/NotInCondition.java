/*
 * Tests that a data node's value is absent from the value list. It accepts only operation code 9.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 *   C {@literal <}&gt; B
 */
final class NotInCondition extends AbstractArrayParameter {
    protected String operatorName = "NOT IN";

    NotInCondition(FieldPath column, int operation)
        throws DocSyncException
    {
        super(column, operation);

        if (operation != 9)
            throw new DocSyncException("Unsupported operation " 
                                       + operatorName
                                       + " whith string");
    }

    @Override
    boolean matches(DataNode dn)
    {
        // The value is looked up with getPath, passing the operation code.
        Object paramValue = dn.getPath(operation);

        // Scans from the last value and returns false at the first equal one, where null equals
        // null. For values [1, 2], a node value of 3 gives true, and an empty list always gives
        // true.
        for (int i = values.length - 1; i >= 0; i--) {
            Object val = values[i];

            if (paramValue == null ? (val == null) : paramValue.equals(val))
                return false;
        }

        return true;
    }
}
