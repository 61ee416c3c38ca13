/*
 * A visitor that reads the "ID" value of each visited document, parses it as a long and adds it to
 * a list the caller supplies.
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;

import java.util.List;

final class DocIdCollector implements ContentVisitor {
	final List ids;
	
	DocIdCollector(List ids) {
		this.ids = ids;
	}
	
	@Override
	public void visit(DefaultContent docs) {
		long id = Long.parseLong(docs.getValue("ID"));
		ids.add(Long.valueOf(id));
	}
}
