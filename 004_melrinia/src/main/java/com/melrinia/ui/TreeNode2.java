package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the account tree (banks, accounts, the letters folder). While the filter is on
 * (setFilterHidden(true)) untracked accounts leave the tree; hidden marks a node as collapsed.
 */
public class TreeNode2 {

    private static boolean filterHidden;

    private final List<TreeNode2> children = new ArrayList<TreeNode2>();
    private TreeNode2 parent;
    private String name;
    private boolean hidden;

    public TreeNode2() {
    }

    public TreeNode2(String name) {
        this.name = name;
    }

    public static boolean getFilterHidden() {
        return filterHidden;
    }

    public static void setFilterHidden(boolean hide) {
        filterHidden = hide;
    }

    public void addChild(TreeNode2 child) {
        child.parent = this;
        children.add(child);
    }

    public TreeNode2 getParent() {
        return parent;
    }

    public List<TreeNode2> getChildren() {
        return children;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Only account items (ValueItem) say so; the tree expands every other node (AccountTree). */
    public boolean isExpandable() {
        return false;
    }

    public int getVisibleChildCount() {
        return visibleChildren().size();
    }

    public TreeNode2 getChild(int index) {
        return visibleChildren().get(index);
    }

    public int indexOf(Object child) {
        return visibleChildren().indexOf(child);
    }

    private List<TreeNode2> visibleChildren() {
        if (!filterHidden) {
            return children;
        }
        List<TreeNode2> visible = new ArrayList<TreeNode2>();
        for (TreeNode2 child : children) {
            if (!(child instanceof ValueItem) || ((ValueItem) child).isEnabled()) {
                visible.add(child);
            }
        }
        return visible;
    }

    public String toString() {
        return name;
    }
}
