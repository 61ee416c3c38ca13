/*
 * Keeps one integer per column index in a Hashtable with boxed keys and values. A second put for
 * the same column replaces the first, and the owning ResizableTable is held in host.
 */
package com.melrinia.ui;

import java.util.Hashtable;
import java.util.Map;

/**
 * Column-to-height table of one row; columns with no entry report 0.
 */
class IntIntMap {
	private Map<Integer, Integer> map;
	final ResizableTable host;


	IntIntMap(ResizableTable host) {
		this.host = host;
		map = new Hashtable<Integer, Integer>();
	}
	
	public void put(int column, int height) {
		map.put(new Integer(column), new Integer(height));
	}
	
	public int get(int column) {
		Integer key = new Integer(column), value;
		if( (value = map.get(key)) == null) {
			return 0;
		}
		
		return value.intValue();
	}
}
