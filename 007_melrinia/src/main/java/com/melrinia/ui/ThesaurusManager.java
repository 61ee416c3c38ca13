/*
 * A registry of RecordSets keyed by their name. getInstance returns what RequestContext.getSession
 * gives while a request is active, and otherwise a lazily created static instance. reset empties
 * and drops the map and clears the static instance, so the next getInstance outside a request
 * builds a new one.
 */
package com.melrinia.ui;

import java.util.Hashtable;
import java.util.Set;

public class ThesaurusManager {
	private Hashtable entries;

	private static ThesaurusManager instance;

	private ThesaurusManager() {
		entries = new Hashtable();
	}

	public static ThesaurusManager getInstance() {
		if (RequestContext.isActive()) {
			return RequestContext.getSession();
		}
		else {
			if (instance == null) {
				instance = createInstance();
			}
			return instance;
		}
	}

	public static ThesaurusManager createInstance() {
		return new ThesaurusManager();
	}

	public void register(RecordSet recordSet) {
		// A record set with the same name replaces the earlier entry.
		entries.put(recordSet.getName(), recordSet);
	}

	public RecordSet find(String name) {
		if (!entries.containsKey(name)) {
			return null;
		}
		else {
			return (RecordSet) entries.get(name);
		}
	}

	public void unregister(RecordSet recordSet) {
		entries.remove(recordSet.getName());
	}

	public void reset() {
		entries.clear();
		// After reset, register, find, unregister and getKeys on this object throw
		// NullPointerException.
		entries = null;
		instance = null;
	}

	public Set getKeys() {
		// Returns the map's live key view, which follows later changes to the registry.
		return entries.keySet();
	}

	/**
	 * Always throws; no record sets are removed.
	 */
	public void keepOnly(String[] str) {
		throw new UnsupportedOperationException("ThesaurusManager: Method \"keepOnly\" is unsupported");
	}
}
