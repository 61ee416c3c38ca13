/*
 * Builds text as items are reported. Text nodes are appended through Element2.appendTextNode,
 * while a block element or a br tag adds one space between earlier text and what follows, unless
 * TextNode.endsWithSpace says the text already ends with one. Removal events are ignored.
 */
package com.melrinia.util;

class TextVisitor implements ItemChangeListener {

    final StringBuilder builder; // the accumulated text so far
    final Element2 root; // descendant elements of this element

    TextVisitor(Element2 root, StringBuilder builder) {
        this.root = root;
        this.builder = builder;
    }

    public void onItemInserted(Node2 item, int x) {

        if (item instanceof TextNode) {
            TextNode textNode = (TextNode) item;
            Element2.appendTextNode(builder, textNode);
        } else if (item instanceof Element2) {
            Element2 ele = (Element2) item;
            if (builder.length() > 0) {
                if ((ele.isBlock() || ele.tag.getName().equals("br"))
                        && !TextNode.endsWithSpace(builder)) {
                   builder.append(" ");
                }
            }
        }

    }

    public void onItemRemoved(Node2 item, int x) {

    }
}
