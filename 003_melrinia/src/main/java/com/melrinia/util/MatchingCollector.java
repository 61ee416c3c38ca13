/*
 * Tree listener that adds each inserted Element2 that the comparator accepts against the stored
 * root to the results list; other node types and depth are ignored.
 */
package com.melrinia.util;

class MatchingCollector
implements ItemChangeListener {
    private final Element2 root;
    private final ElementList results;
    private final ItemComparator comparator;

    MatchingCollector(Element2 root, ElementList elementList, ItemComparator comparator) {
        this.root = root;
        this.results = elementList;
        this.comparator = comparator;
    }

    @Override
    public void onItemInserted(MarkupNode node, int depth) {
        if (node instanceof Element2) {
            Element2 element2 = (Element2)node;
            if (this.comparator.compare(this.root, element2)) {
                this.results.add(element2);
            }
        }
    }

    @Override
    public void onItemRemoved(MarkupNode node, int depth) {
    }
}
