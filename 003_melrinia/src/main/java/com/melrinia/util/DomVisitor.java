/*
 * Walks a node tree depth first without recursion, reporting each node to the listener on entry
 * and on exit, along with its depth below the root.
 */
package com.melrinia.util;

public class DomVisitor {

    private ItemChangeListener visitor;

    
    public DomVisitor(ItemChangeListener visitor) {
        this.visitor = visitor;        
    }
            
    public void traverse(Node root) {
        Node n = root;
        int level = 0;
        while (n != null) {
            visitor.onItemInserted(n, level);
            if (n.childNodeSize() > 0) {
                n = n.childNode(0);
                ++level;
            } else {
                // Climbs while no sibling is left, closing each node; root with leaf children A
                // and B reports root, A, end A, B, end B, end root.
                while (n.nextSibling() == null && level > 0) {
                    visitor.onItemRemoved(n, level);
                    n = n.parent();
                    --level;
                }
                visitor.onItemRemoved(n, level);
                if (n == root) {
                    break;
                }
                n = n.nextSibling();
            }
        }
    }        
}
