package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A section row of the import dialog: a file or group with its format title, a state, an optional
 * message (shown as a details row) and its document rows. Its expansion is kept in the selected flag.
 */
public class DocumentSection extends ImportDialog.TreeNode2 {

    final ImportDialog tree;
    private final String title;
    private final List children = new ArrayList();

    private DocumentSection(ImportDialog tree, int position, String label, String title) {
        super(tree, position, label);
        this.tree = tree;
        this.title = title;
    }

    public DocumentSection(ImportDialog tree, String label, String title) {
        this(tree, tree.nextIndex(), label, title);
    }

    public String getTitle() {
        return title;
    }

    public void addChild(ReportNode child) {
        child.setParent(this);
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public ReportNode getChild(int index) {
        return (ReportNode) children.get(index);
    }

    public boolean isExpanded() {
        return isSelected();
    }

    /**
     * Like ReportNode.copy: same position, label, state and payload; no children, collapsed.
     */
    public DocumentSection copy() {
        DocumentSection res = new DocumentSection(tree, getPosition(), getLabel(), title);
        res.setDepth(getDepth());
        res.setPayload(getPayload());
        return res;
    }
}
