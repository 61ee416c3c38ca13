package com.melrinia.ui;

/**
 * The incoming letters node of the account tree, shown with the number of unread letters.
 */
public class IncomingNode extends TreeNode2 {

    private final String name;
    private int count;

    public IncomingNode(String name) {
        super(name);
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String toString() {
        return name + "(" + count + ")";
    }
}
