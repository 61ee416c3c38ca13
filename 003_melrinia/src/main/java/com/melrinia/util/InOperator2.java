/*
 * Matches a record when its value at the parameter's path equals any entry in the value list.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

final class InOperator2 extends AbstractArrayParameter {

protected String operator = "IN";

/**
 * Only op code 6 is accepted; any other value throws DocSyncException.
 */
InOperator2(FieldPath column, int op) throws DocSyncException {
    super(column, op);
    if (op != 6)
        throw new DocSyncException("Unsupported operation " + operator + " whith string");
}

@Override
boolean matches(DataNode record) {
    Object v = record.getPath(operation);

    for (int n = values.length - 1; n >= 0; --n) {
        Object r = values[n];
        // A null record value matches only a null entry; otherwise equals decides.
        if (v == null && r == null || v != null && v.equals(r)) {
            return true;
        }
    }
    return false;
}
}
