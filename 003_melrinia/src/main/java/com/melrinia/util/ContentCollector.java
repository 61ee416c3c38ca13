/*
 * Adds each visited DefaultContent to the list given at construction, so callers read the results
 * from that same list.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.util.List;

final class ContentCollector implements ContentVisitor {

    final List contents;

    ContentCollector(List contents) {
        this.contents = contents;
    }

    @Override
    public void visit(DefaultContent content) {
        contents.add(content);
    }
}
