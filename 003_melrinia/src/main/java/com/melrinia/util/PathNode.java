/*
 * Base for a configuration tree whose nodes are reached by slash-separated paths. Subclasses
 * supply child lookup, the node name, attributes and the value. This class builds unique-child
 * lookup, attribute defaults, path walking and bracket-selector parsing on top of them. Lookup and
 * format failures surface as ConfigParseException.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.StringTokenizer;

public abstract class PathNode {

	public final PathNode getChild(String name) {

		// No match returns null, while a second match throws, so callers get either no node or
		// exactly one.
		Enumeration e = getChildren(name);
		if (!e.hasMoreElements())
			return null;

		PathNode val = (PathNode) e.nextElement();
		if (e.hasMoreElements())
			throw new ConfigParseException("Элемент с именем " + lastSegment(name)
												+ " не единственный");

		return val;

	}

	public abstract Enumeration getChildren(String name);

	public final Enumeration getAllChildren() {

		// Passes the literal "*" to getChildren; what it matches is left to the subclass.
		return getChildren("*");

	}

	public abstract String getName();

	public abstract String getAttribute(String name);

	public final String getAttributeOrDefault(String name, String def) {

		String val = getAttribute(name);
		if (val == null)
			return def;
		else
			return val;

	}

	public abstract Enumeration getAttributeNames();

	protected String lastSegment(String path) {

		// For example, "a/b/c" gives "c", a path with no slash is returned whole, and "a/b/" gives
		// "".
		if (path.lastIndexOf('/') == -1)
			return path;

		return path.substring(path.lastIndexOf('/') + 1);

	}

	protected PathNode resolveParent(String path) {

		PathNode node = this;

		// A single-segment path has this node as its parent.
		if (lastSegment(path).equals(path))
			return node;

		String parentPath = path.substring(0, path.lastIndexOf('/'));
		// StringTokenizer skips empty tokens, so "a//b/c" walks a then b. Each step can also throw
		// from getChild when a name is not unique.
		StringTokenizer str = new StringTokenizer(parentPath, "/");
		while (str.hasMoreTokens()) {
			String next = str.nextToken();
			node = node.getChild(next);
			if (node == null)
				throw new ConfigParseException("Элемент " + next + " не найден");
		}

		return node;

	}

	public String[] parseSelector(String selector) {

		String[] toReturn;

		// A selector without '[' yields an empty array, not null.
		if (selector.indexOf("[") == -1)
			return new String[0];

		try {

			// For example, "item[@id=5]" gives part "@id=5" and finally {"id", "5", "item"}. A
			// missing ']' makes substring throw, which the catch below turns into
			// ConfigParseException.
			String part =
			    selector.substring(selector.indexOf("[") + 1, selector.indexOf("]"));

			if (part.indexOf("@") != 0)
				throw new ConfigParseException();

			part = part.substring(1);

			StringTokenizer str = new StringTokenizer(part, "=");

			toReturn = new String[3];
			;

			toReturn[0] = str.nextToken();
			toReturn[1] = str.nextToken();
			toReturn[2] = selector.substring(0, selector.indexOf("["));

		}
		catch (Exception e) {

			// This also catches the bare exception from the '@' check and the
			// NoSuchElementException when "=" is missing, and replaces both with one that names
			// the selector.
			throw new ConfigParseException("Ошибка формата запроса " + selector);

		}

		return toReturn;

	}

	public abstract String getValue();

}
