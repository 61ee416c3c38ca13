package com.melrinia.ui;

import java.io.Serializable;
import java.util.Comparator;

class TemplateComparator implements Serializable, Comparator {

	/**
	 * Orders templates: type-specific templates before templates of type "0",
	 * then default templates before the others, then by name.
	 */
	public int compareTemplates(KeyValueContent o1, KeyValueContent o2) {
		// сначала -- специфические шаблоны
		String type2 = o2.getString("TYPE");
		// Differing types: templates of type "0" sort last.
		if (!o1.getString("TYPE").equals(type2)
				&& ("0".equals(type2) || "0".equals(o1.getString("TYPE"))))
			return "0".equals(type2) ? -1 : 1;

		// сначала -- шаблоны по умолчанию
		String userDef2 = o2.getString("IS_DEFAULT");
		if (!o1.getString("IS_DEFAULT").equals(userDef2))
			return "1".equals(userDef2) ? 1 : -1;
		return o1.getString("NAME").compareTo(o2.getString("NAME"));
	}

	public int compare(Object o1, Object o2) {
		return compareTemplates((KeyValueContent) o1, (KeyValueContent) o2);
	}

}
