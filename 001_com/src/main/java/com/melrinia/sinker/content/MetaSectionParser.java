/*
 * Turns a flat map into a MetaSection, creating one MetaSectionField for each String value and
 * noting which values are ${name} references to content fields.
 */
package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaSectionParser {

	public MetaSection parseMeta(Map<String, Object> map) {
		List<MetaSectionField> fields = parseFields(map);
		return new MetaSection(fields);
	}
	
	private List<MetaSectionField> parseFields(Map<String, Object> map) {
		List<MetaSectionField> fieldList = new ArrayList<MetaSectionField>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			String name = e.getKey();
			Object value = e.getValue();
			// Entries with non-String values, nulls included, are skipped without notice.
			if (value instanceof String) {
				String fieldName = null;
				// The value must match as a whole: "${TITLE}" gives field name "TITLE", while "x
				// ${TITLE}" or "${A B}" gives none and stays literal text.
				Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(value.toString());
				if (m.matches()) {
					fieldName = m.group(1);
				}
				// Attributes and child fields are always empty here.
				fieldList.add(new MetaSectionField(name, value.toString(), fieldName, Collections.<String, String>emptyMap(), Collections.<MetaSectionField>emptyList()));
			}
		}
		return fieldList;
	}
}
