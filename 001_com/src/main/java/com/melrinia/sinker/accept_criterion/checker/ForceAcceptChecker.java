/*
 * Adds a single FORCE_ACCEPT criterion when the client property for the document's type enables
 * forced acceptance. It reads nothing from the document except its type.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForceAcceptChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {

		boolean forceAccept = false;
		
		// Boolean.parseBoolean is true only for "true", case ignored, so a null or other value
		// leaves forceAccept false. Types other than these two never force acceptance.
		if ("doc/payment".equals(content.getType())) {
			forceAccept = Boolean.parseBoolean(dao.getClientProperty("documents.payment.budgeting.force_accept"));
		} else if ("doc/payment_app".equals(content.getType())) {
			forceAccept = Boolean.parseBoolean(dao.getClientProperty("documents.payment_app.force_accept"));
		}

		List<Criterion> criterions = new ArrayList<Criterion>();
		if (forceAccept)
			criterions.add(new Criterion(CriterionType.FORCE_ACCEPT));

		return Collections.unmodifiableList(criterions);
	}
}
