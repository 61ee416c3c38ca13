package com.melrinia.util;

import java.util.List;

/**
 * :empty {}
 */
public final class EmptySelector extends ItemComparator {
    public EmptySelector() {
    }

    @Override
    public boolean compare(Element2 data, Element2 suite) {
        // An element counts as empty if it has only blank text, comments or processing
        // instructions as children, so non-blank text prevents a match.
        for (Node child : (List<Node>) suite.getChildNodes())
            if (!(child instanceof TextNode && ((TextNode) child).isBlank()) &&
                    !(child instanceof CommentNode) &&
                    !(child instanceof ProcessingInstructionNode))
                return false;
        return true;
    }

    public String toString() {
        return ":empty";
    }
}
