/*
 * Pairs a statement header with its list of operations in public final fields, and keeps the given
 * list itself rather than a copy.
 */
package com.melrinia.sinker.services.impl.statement.model;

import java.util.List;

public class StatementResponse {
    public final StatementResponseHeader header;
    public final List<StatementResponseOperation> content;

    public StatementResponse(StatementResponseHeader header, List<StatementResponseOperation> content) {
        this.header = header;
        this.content = content;
    }
}
