/*
 * Carries one action's name and string attributes; actions read their parameters through it by
 * attribute name.
 */
package com.melrinia.sinker.update.action;

import java.util.Map;

public class ActionContext {
	private final String actionName;
	private final Map<String, String> attrs;

	public ActionContext(String actionName, Map<String, String> attrs) {
		this.actionName = actionName;
		this.attrs = attrs;
	}

	public String getActionName() {
		return actionName;
	}

	public String getAttr(String attrName) {
		return getAttr(attrName, null);
	}

	public String getAttr(String attrName, String defaultVal) {
		// The key is lower-cased before lookup, so "cName" finds only a map key "cname"; the map's
		// keys must already be lower case.
		return attrs.getOrDefault(attrName.toLowerCase(), defaultVal);
	}

	public boolean getBoolAttr(String attrName) {
		// Yields true only for "true" in any case; a missing attribute gives false.
		return Boolean.valueOf(getAttr(attrName));
	}
}
