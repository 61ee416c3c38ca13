package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.BudgetInfo;

public class BudgetLookup {
	/**
	 * Requires exactly one budget with this external id. Zero or several matches both throw.
	 */
	public static BudgetInfo findByExternalId(DataSession session, Long id) throws ChainedException {
		ObjectSet rs = session.query(new ObjectQuery(BudgetInfo.class, "externalId=={0}", id));
		if (rs.size() != 1) {
			throw new RuntimeException("Budget not found");
		}
		return (BudgetInfo) rs.get(0);
	}
}
