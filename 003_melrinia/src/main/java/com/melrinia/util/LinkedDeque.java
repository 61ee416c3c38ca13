/*
 * Adds deque-style calls to LinkedList. push inserts at the front, the last-element calls return
 * null on an empty list instead of throwing, and descendingIterator walks from the end.
 */
package com.melrinia.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Modelling a double-ended queue based on LinkedList
 */
public class LinkedDeque extends LinkedList {

    public void push(Object item) {
		addFirst(item);
	}

    public Object peekLast() {
    	return size() == 0 ? null : getLast();
    }

    public Object pollLast() {
    	return size() == 0 ? null : removeLast();
    }

    public Iterator descendingIterator() {
    	return new ReverseListIterator(this, size());
    }
}
