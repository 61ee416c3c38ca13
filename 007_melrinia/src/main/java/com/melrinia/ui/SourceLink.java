/*
 * Holds a fixed parent node plus a mutable position, value and label.
 */
package com.melrinia.ui;

class SourceLink {

    final SourceNode parent;
    int position;
    String value;
    String label;

    SourceLink(SourceNode p) {
        parent = p;
    }
}
