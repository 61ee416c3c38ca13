/*
 * Looks up the single BudgetInfo whose externalId equals the given id through a database session
 * query.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.BudgetInfo;

public class BudgetLookup {
	public static BudgetInfo findByExternalId(DatabaseSession session, Long id) throws ChainedException {
		SortableObjectSet rs = session.query(new ObjectQuery(BudgetInfo.class, "externalId=={0}", id));
		// Zero matches and several matches both fail here, so a duplicated externalId is reported
		// the same way as a missing one.
		if (rs.size() != 1) {
			throw new RuntimeException("Budget not found");
		}
		return (BudgetInfo) rs.getObject(0);
	}
}
