/*
 * Reacts to insertion and removal events by copying selected nodes into a new tree under current,
 * counting what it leaves out in skipped. Targeted elements are replaced by the transformer's
 * indexed copy and become the insertion point until their removal moves it back to the parent;
 * text nodes are always copied, tags only when their name is targeted.
 */
package com.melrinia.util;

final class TreeRewriter implements ItemChangeListener {

    int skipped;

    private final Element2 origin;

    private Element2 current;

    final Transformer outer;

    TreeRewriter(Transformer transformer, Element2 origin, Element2 current) {
        this.outer = transformer;
        this.skipped = 0;
        this.origin = origin;
        this.current = current;
    }

    public void onItemInserted(Node node, int index) {
        if (node instanceof Element2) {
            Element2 element = (Element2) node;
            if (outer.targets.contains(element.getElementKey())) {
                IndexedRef tmp = outer.makeIndexedRef(element);
                Element2 child = tmp.target;
                current.appendChild(child);
                // Skipped grows by the index reported with the copy, not by one.
                skipped += tmp.index;
                current = child;
            } else if (node != origin) {
                skipped++;
            }
        } else if (node instanceof TextNode) {
            TextNode text = (TextNode) node;
            TextNode child = new TextNode(text.getText(), node.getOffset());
            current.appendChild(child);
        } else if (node instanceof Tag && outer.targets.contains(node.getName().getValue())) {
            Tag tag = (Tag) node;
            Tag child = new Tag(tag.getLabel(), node.getOffset());
            current.appendChild(child);
        } else {
            skipped++;
        }
    }

    public void onItemRemoved(Node node, int index) {
        if (node instanceof Element2 && outer.targets.contains(node.getKey())) {
            // Insert and remove events for targeted elements must pair up, or current drifts off
            // the copied tree.
            current = current.getParent();
        }
    }
}
