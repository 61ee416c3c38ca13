/*
 * Bundles what the parser keeps for one element: its source, script object, tag, text, scope,
 * child list and attached data.
 */
package com.melrinia.ui;

import org.mozilla.javascript.Scriptable;

import java.util.List;
import java.util.Stack;

/**
 * An item to track with the parser.
 */
class ParseFrame {

    Stack stack;
    String tag;
    String text;
    ParseScope scope;
    List children;
    Object data;
    ParseSource source;
    Scriptable kind;

    ParseFrame(ParseSource source, Scriptable kind, String tag, String value, ParseScope scope,
               List child, Object obj) {
        // Each frame gets its own new stack; every other field is stored as passed in.
        stack = new Stack();
        this.source = source;
        this.kind = kind;
        this.tag = tag;
        this.text = value;
        this.scope = scope;
        this.children = child;
        this.data = obj;
    }
}
