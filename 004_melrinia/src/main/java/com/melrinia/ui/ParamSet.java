/*
 * A set of DocumentRecord entries keyed by int, all sharing one field layout. The constructor
 * takes that layout from a definitions tree. createEntry builds records from the layout, and
 * putEntry and getEntry store and fetch them by key. getKeys returns the keys in ascending order,
 * which gives toXmlString a fixed output order, and copy duplicates the set with new records.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

class ParamSet implements Serializable {
	private Hashtable entries;
	private XmlElement fieldsDoc;
	private String elementName;
	private String fieldName;

	/**
	 * Throws IllegalArgumentException when no top-level child of fieldsDoc has a name attribute
	 * equal to name.
	 */
	public ParamSet(String name, XmlElement fieldsDoc, String elementName) {
		entries = new Hashtable();
		this.fieldsDoc = null;
		this.elementName = null;
		this.fieldName = null;
		XmlElement subtree = findField(name, fieldsDoc, elementName);
		if (subtree == null) {
			throw new IllegalArgumentException("Incorrect field :" + name);
		}
		else {
			this.fieldsDoc = subtree;
			this.elementName = elementName;
			fieldName = name;
			return;
		}
	}

	private ParamSet() {
		entries = new Hashtable();
		fieldsDoc = null;
		elementName = null;
		fieldName = null;
	}

	/**
	 * Only the direct children of doc are searched, and the first match wins. The result is a new
	 * "document" element of type "list" with one "field" child per child of the match, holding a
	 * string copy of each of its attributes. Returns null when nothing matches.
	 */
	private XmlElement findField(String fieldName, XmlElement doc, String elemName) {
		XmlElement subtree = null;
		XmlElement document = null;
		Enumeration elements = doc.getChildren();
		do {
			if (!elements.hasMoreElements())
				break;
			subtree = (XmlElement)elements.nextElement();
			if (fieldName.equals(subtree.getAttribute("name"))) {
				document = new XmlElement();
				document.setTagName("document");
				document.setAttribute("type", (Object)"list");
				document.setAttribute("desc", (Object)"list");
				Enumeration elements2 = subtree.getChildren();
				do {
					if (!elements2.hasMoreElements())
						break;
					XmlElement subtree2 = (XmlElement)elements2.nextElement();
					Enumeration attrNames = subtree2.getAttributeNames();
					XmlElement fieldNode = new XmlElement("field", true);
					while (attrNames.hasMoreElements()) {
						String attr = (String)attrNames.nextElement();
						fieldNode.setAttribute(attr, (Object)subtree2.getAttributeString(attr));
					}
					document.addChild(fieldNode);
				} while (true);
				return document;
			}
		} while (true);
		return null;
	}

	public DocumentRecord getEntry(int key) {
		Integer intKey = new Integer(key);
		return (DocumentRecord)entries.get(intKey);
	}

	public void putEntry(int key, DocumentRecord doc) {
		Integer intKey = new Integer(key);
		entries.put(intKey, doc);
	}

	/**
	 * The empty case returns early because sortKeys on an empty array would read index 0 as its
	 * pivot.
	 */
	public int[] getKeys() {
		int keys[] = new int[entries.size()];
		if (keys.length == 0)
			return keys;
		Enumeration enumeration = entries.keys();
		for (int i = 0; i < keys.length;)
			keys[i++] = ((Integer)enumeration.nextElement()).intValue();

		sortKeys(keys, 0, keys.length - 1);
		return keys;
	}

	/**
	 * In-place quicksort around the middle value. Example: [3,1,2] with pivot 1 swaps positions 0
	 * and 1 to get [1,3,2], then sorts the range [3,2] into [2,3], giving [1,2,3]. Equal keys
	 * cannot occur because the keys come from the Hashtable.
	 */
	private void sortKeys(int sarray[], int left, int right) {
		int i = left;
		int j = right;
		int supremum = sarray[(left + right) / 2];
		do {
			while (sarray[i] < supremum && i < right) i++;
			while (sarray[j] > supremum && j > left) j--;
			if (i <= j) {
				int tmp = sarray[i];
				sarray[i] = sarray[j];
				sarray[j] = tmp;
				i++;
				j--;
			}
			if (i > j) {
				if (left < j)
					sortKeys(sarray, left, j);
				if (i < right)
					sortKeys(sarray, i, right);
				return;
			}
		} while (true);
	}

	public int size() {
		return entries.size();
	}

	public DocumentRecord createEntry() {
		return new DocumentRecord(fieldsDoc, elementName);
	}

	public String toXmlString(boolean storeName) {
		int keys[] = getKeys();
		StringBuffer buf = new StringBuffer();
		for (int k = 0; k < keys.length; k++) {
			int key = keys[k];
			// Each record is written under the prefix "fieldName.key.", for example "items.3." for
			// key 3 of field "items".
			String compositeName = (new StringBuffer()).append(fieldName).append('.').append(key).append('.').toString();
			DocumentRecord entry = getEntry(key);
			buf.append(entry.toXmlString(compositeName, storeName));
		}

		return buf.toString();
	}

	/**
	 * Builds a new DocumentRecord from each original, so changing an entry in the copy does not
	 * change this set's map. The layout tree and element name are shared by reference.
	 */
	public ParamSet copy() {
		ParamSet result = new ParamSet();
		result.fieldName = fieldName;
		result.fieldsDoc = fieldsDoc;
		result.elementName = elementName;
		Hashtable entries = new Hashtable();
		Object key;
		DocumentRecord original;
		for (Enumeration keys = this.entries.keys(); keys.hasMoreElements(); entries.put(key, new DocumentRecord(original))) {
			key = keys.nextElement();
			original = (DocumentRecord)this.entries.get(key);
		}

		result.entries = entries;
		return result;
	}

	public void clear() {
		entries.clear();
	}
}
