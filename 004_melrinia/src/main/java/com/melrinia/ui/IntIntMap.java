package com.melrinia.ui;

import java.util.Hashtable;
import java.util.Map;

/**
 * Row-to-height table; rows with no entry report 0.
 */
class IntIntMap {
	private Map<Integer, Integer> map;
	final ResizableTable host;


	IntIntMap(ResizableTable host) {
		this.host = host;
		map = new Hashtable<Integer, Integer>();
	}
	
	public void put(int row, int height) {
		map.put(new Integer(row), new Integer(height));
	}
	
	public int get(int row) {
		Integer key = new Integer(row), value;
		if( (value = map.get(key)) == null) {
			return 0;
		}
		
		return value.intValue();
	}
}
