package com.melrinia.support;

/**
 * Проверяет, есть ли среди узлов, пройденных от {@code descendant.getParent()}
 * по цепочке {@code getNext()} до самого {@code descendant}, узел,
 * удовлетворяющий фильтру.
 */

class AncestorFilter extends AbstractNodeFilter {

    public AncestorFilter(PropertyFilter p) {
        super(p);
    }

    @Override
    public boolean isAncestor(Node node, Node descendant) {
        // A node is never its own ancestor.
        if (node == descendant) return false;
        // Walks siblings from the parent until the chain ends or reaches descendant itself.
        for (Node n = descendant.getParent(); n != null && n != descendant; n = n.getNext())
            if (matches(node, n)) return true;
        return false;
    }

    @Override
    protected int computeHashCode() {
        // The factor 3 keeps this hash apart from other filters wrapping the same property filter.
        return 3 * filter.computeHashCode();
    }

    @Override
    public String toString() {
        return String.format("%s ~ ", filter);
    }
}
