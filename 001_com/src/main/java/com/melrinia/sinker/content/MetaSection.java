/*
 * Holds a list of MetaSectionField and looks fields up by name ignoring case. The list is kept as
 * given, while the name index is built once in the constructor and cannot be changed afterwards.
 */
package com.melrinia.sinker.content;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaSection {
	
	/**
	 * Shared empty section that ContentMetaParser uses when no section is supplied.
	 */
	public static final MetaSection EMPTY_SECTION = new MetaSection(Collections.<MetaSectionField>emptyList());
	
	private final List<MetaSectionField> fields;
	private Map<String, MetaSectionField> name2field;

	public MetaSection(List<MetaSectionField> fields) {
		this.fields = fields;
		Map<String, MetaSectionField> tmpMap = new HashMap<String, MetaSectionField>();
		for (MetaSectionField f : fields) {
			// Keys are upper-cased, so "title" and "Title" collide and the later field in the list
			// wins.
			tmpMap.put(f.getName().toUpperCase(), f);
		}
		name2field = Collections.unmodifiableMap(tmpMap);
	}

	public List<MetaSectionField> getFields() {
		return fields;
	}
	
	/**
	 * A null name yields null rather than failing; the lookup ignores case.
	 */
	public MetaSectionField getField(String name) {
		return name == null ? null : name2field.get(name.toUpperCase());
	}
	
	public boolean hasField(String name) {
		return name == null ? false : name2field.containsKey(name.toUpperCase());
	}
}
