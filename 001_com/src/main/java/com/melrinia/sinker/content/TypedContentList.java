/*
 * A live view of one list field stored in a flat TypedContent under keys such as "ITEMS.0.PRICE",
 * i.e. list name, row index and subfield name. Nothing is copied when the view is created: every
 * call scans the backing content's keys again. getList rebuilds records from those keys, and
 * remove deletes them from the backing content.
 */
package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TypedContentList implements Iterable<TypedContent> {
	private final String listFieldName;
	private final TypedContent content;

	public TypedContentList(String listFieldName, TypedContent content) {
		this.listFieldName = listFieldName;
		this.content = content;
	}

	public String getListFieldName() {
		return listFieldName;
	}

	public TypedContent getContent() {
		return content;
	}

	/**
	 * Builds the whole record list just to test for emptiness.
	 */
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	public Iterator<TypedContent> iterator() {
		return getList().iterator();
	}
	
	/**
	 * Names are gathered into a separate list first, so removing them does not change the key set
	 * while it is being iterated.
	 */
	public void remove() {
		for (String k : getFullRecordsNames()) {
			content.remove(k);
		}
	}

	/**
	 * Each key is split on dots, so "ITEMS.2.PRICE" goes to record 2 as "PRICE". The TreeMap
	 * orders records by numeric index, putting 10 after 2, and gaps are closed, so indexes 0 and 5
	 * become list positions 0 and 1.
	 */
	public List<TypedContent> getList() {
		Map<Integer, TypedContent> recordsByIndex = new TreeMap<Integer, TypedContent>();
		for (String fullFieldName : getFullRecordsNames()) {
			String[] split = fullFieldName.split("\\.");
			Integer idx = Integer.valueOf(split[1]);
			String fieldIdName = split[2];
			TypedContent record = recordsByIndex.get(idx);
			if (record == null) {
				// Rebuilt records have no type, so metadata lookups on them cannot work.
				record = new TypedContent(null);
				recordsByIndex.put(idx, record);
			}
			record.put(fieldIdName, content.get(fullFieldName));
		}
		return new ArrayList<TypedContent>(recordsByIndex.values());
	}

	private List<String> getFullRecordsNames() {
		List<String> fieldNames = new ArrayList<String>();
		String pattern = listFieldName + ".";
		for (String name : content.keySet()) {
			if (name != null && name.startsWith(pattern)) {
				fieldNames.add(name);
			}
		}
		return fieldNames;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String k : getFullRecordsNames()) {
			sb.append("  ").append(k).append("=").append(content.get(k)).append("\n");
		}
		return sb.toString();
	}
}
