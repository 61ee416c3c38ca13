package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Vector;

class XmlResourceNode extends ResourceNode {
	private XmlElement element;

	XmlResourceNode(XmlElement element) {
		this.element = element;
	}

	public String getName() {
		return element.getName();
	}

	/**
	 * Returns null, not an empty enumeration, when the query's parent cannot be resolved. Children
	 * keep their document order.
	 */
	public Enumeration listChildren(String query) {
		String name = baseName(query);
		XmlResourceNode parent = (XmlResourceNode) resolveParent(query);
		if (parent == null)
			return null;

		Vector children = new Vector();
		Enumeration en = parent.element.getChildren();

		//parts - условия
		//parts[0] (condParam) - имя параметра (тега) в xml
		//parts[1] (condValue) - значение параметра в xml
		//parts[2] (subNodeName) - имя подузла в txt
		String[] parts = parseQueryArgs(name);
		// With conditions, the child name to match is taken from parts[2] instead of the query's
		// base name. The name "*" matches any child.
		if (parts.length != 0)
			name = parts[2];
		boolean qualifies = name.equals("*");
		while (en.hasMoreElements()) {
			XmlElement elem = (XmlElement) en.nextElement();
			if (qualifies || elem.getName().equals(name)) {
				//elem.getAttribute(parts[0]) - значение параметра xml с переданным в parts[0] ключом,
				//сравниваем его с переданным parts[1]
				if (parts.length != 0) {
					String condParam = parts[0];
					String condValue = parts[1];
					String foundvalue = elem.getAttribute(condParam);
					// condValue.equals is called on the query value, so a child that lacks the
					// attribute never matches.
					if (condValue.equals(foundvalue))
						children.addElement(new XmlResourceNode(elem));
					continue;
				} else {
					children.addElement(new XmlResourceNode(elem));
				}
			}
		}
		return children.elements();
	}

	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	public Enumeration listAttributeNames() {
		return element.getAttributeNames();
	}

	public String toString() {
		return element.toString();
	}

	public String getPath() {
		return element.getPath();
	}


}
