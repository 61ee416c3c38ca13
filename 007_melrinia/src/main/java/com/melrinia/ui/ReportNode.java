/*
 * Tree node for an import dialog that records its parent section and whether it is expanded. The
 * public constructor takes the dialog's next index as the position. `copy` keeps the position,
 * label, depth and payload but leaves parent unset and expanded false.
 */
package com.melrinia.ui;

public class ReportNode extends ImportDialog.TreeNode2 {

    final ImportDialog tree;
    private boolean expanded;

    private DocumentSection parent;

    private ReportNode(ImportDialog tree, int position, String name) {
        super(tree, position, name);
        this.tree = tree;
    }

    public ReportNode(ImportDialog tree, String name) {
        this(tree, tree.nextIndex(), name);
    }

    public void setParent(DocumentSection parent) {
        this.parent = parent;
    }

    public DocumentSection getParent() {
        return parent;
    }

    public ReportNode copy() {
        ReportNode res = new ReportNode(tree, getPosition(), getLabel());
        res.setDepth(getDepth());
        res.setPayload(getPayload());
        return res;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
