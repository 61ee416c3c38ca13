/*
 * Walks a collection of ParameterMap records and returns each record as a new map whose keys are
 * translated through a record template. The writer's type picks that template, recipients or
 * beneficiaries. Removal is not supported.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ReferenceBookIterator implements Iterator {

	private DocumentContent keyMapper;
	private Iterator iterator;
	final XmlDocumentWriter outer;

	ReferenceBookIterator(XmlDocumentWriter outer, Collection collection) {
		super();
		this.outer = outer;
		this.iterator = collection.iterator();
		String name;
		// Any other writer type fails at construction, before iteration starts.
		switch (outer.type) {
			case RECIPIENTS:
				name = "recipient";
				break;
			case BENEFICIARIES:
				name = "beneficiar";
				break;
			default:
				throw new RuntimeException(
						"Неизвестный тип экспортируемого справочника "
								+ outer.type);
		}
		this.keyMapper = RecordConverter.getTemplate(name);
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public Map nextMap() {
		ParameterMap values = (ParameterMap) iterator.next();
		Map mapped = new HashMap();
		Set keys = values.keySet();
		for (Iterator element = keys.iterator(); element.hasNext();) {
			String key = (String) element.next();
			// Values are copied unchanged; if two keys map to the same name, the later one in
			// key-set order overwrites the earlier.
			String mappedKey = keyMapper.mapKey(key);
			String value = (String) values.get(key);
			mapped.put(mappedKey, value);
		}
		return mapped;
	}

	public void remove() {
		throw new UnsupportedOperationException(
				"Итератор не поддерживает удаление");
	}

	public Object next() {
		return nextMap();
	}

}
