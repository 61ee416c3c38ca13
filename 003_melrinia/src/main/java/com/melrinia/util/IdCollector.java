/*
 * Visitor that parses each visited content's "ID" value as a long and appends it to the list
 * supplied by the caller.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.util.List;

final class IdCollector implements ContentVisitor {
    final List ids;

    IdCollector(List aIds) {
        ids = aIds;
    }

    public void visit(DefaultContent content) {
        // A missing or non-numeric ID throws NumberFormatException.
        long id = Long.parseLong(content.getValue("ID"));
        ids.add(Long.valueOf(id));
    }
}
