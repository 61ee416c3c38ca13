/*
 * Tree of named nodes, each holding a value, a flag and children looked up by name. putPath builds
 * the branch for a field path and flags its last node; getPath follows a path and returns the last
 * node's value; reset clears values throughout but keeps nodes and flags.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.util.Enumeration;
import java.util.Hashtable;

public class DataNode {

    private String name;
    private Object value;
    private boolean flag;
    /**
     * Keyed by child name; a second child with the same name replaces the first.
     */
    private Hashtable children = new Hashtable();

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataNode getChild(String name) {
        return (DataNode) children.get(name);
    }

    private void addChild(DataNode node) {
        children.put(node.name, node);
    }

    /**
     * Depth-first: children first, then this node's value.
     */
    public void reset() {
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            DataNode child = (DataNode) e.nextElement();
            child.reset();
        }
        value = null;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object obj) {
        value = obj;
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Consumes one path segment per recursion level; a missing segment at any depth throws
     * ChainedException2 naming it.
     */
    public Object getPath(FieldPath path) {
        DataNode child = getChild(path.getName());
        if (child == null) {
            throw new ChainedException2("Field " + path.getName() + " not found");
        }
        FieldPath subpath = path.getNext();
        if (subpath == null) {
            return child.getValue();
        }
        return child.getPath(subpath);
    }

    /**
     * Creates only missing nodes, so repeated calls share prefixes; values are left unchanged.
     */
    public void putPath(FieldPath path) {
        DataNode child = getChild(path.getName());
        if (child == null) {
            child = new DataNode();
            child.name = path.getName();
            addChild(child);
        }

        // Последний узел пути помечается флагом,
        // иначе делаем рекурсивный вызов для subpath
        FieldPath subpath = path.getNext();
        if (subpath == null) {
            child.flag = true;
        } else {
            child.putPath(subpath);
        }
    }
}
