/*
 * Insertion-ordered map that, after each put, drops its oldest entry once size exceeds the owner's
 * current maxEntries.
 */
package com.melrinia.security.gepard;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedCache extends LinkedHashMap {
	final OptimizationCache owner;
	
	public BoundedCache(OptimizationCache owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return this.size() > owner.maxEntries;
	}
	
    
}
