/*
 * Wraps an iterator over row maps and, as each row is returned, adds OPER_TYPE and OPER_AMOUNT
 * derived from its C and D columns. The rows are changed in place, and removal is unsupported.
 */
package com.melrinia.ui;

import java.util.Iterator;
import java.util.Map;

class OperationIterator implements Iterator {
	private Iterator content;
	final AccountExtractReport report;
	
	public OperationIterator(AccountExtractReport report, Iterator content) {
		this.report = report;
		this.content = content;
	}

	public boolean hasNext() {
		return content.hasNext();
	}

	public Map nextRow() {
		Map row = (Map) content.next();
		final String credit = (String) row.get("C");
		String debit = (String) row.get("D");
		// A non-blank credit gives type "1"; otherwise a non-blank debit gives "-1"; if both are
		// blank, the type is null. The amount is the credit when it is non-blank, else the debit.
		row.put("OPER_TYPE", StringUtils.isBlank(credit) ? (StringUtils.isBlank(debit) ? null : "-1") : "1");
		row.put("OPER_AMOUNT", StringUtils.isBlank(credit) ? debit : credit);
		return row;
	}

	public void remove() {
		throw new UnsupportedOperationException("Итератор не поддерживает удаление");
	}

	public Object next() {
		return nextRow();
	}
}
