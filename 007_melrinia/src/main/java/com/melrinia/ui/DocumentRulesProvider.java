/*
 * Returns the acceptance criteria for a document. Payments and payment applications each read
 * their own client attribute, and when that attribute equals "true" (ignoring case) the result
 * holds a single FORCE_ACCEPT criterion. Every other case, including any other document type,
 * yields an empty list.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.SinkerServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentRulesProvider implements ExportQuery {
  @Override
  public List query(DatabaseSession session, DocumentContent document) throws Exception {
    boolean limit = false;

    if ("doc/payment".equals(document.getType())) {
      limit = "true".equalsIgnoreCase(SinkerServer.readClientAttribute(session, "documents.payment.budgeting.force_accept"));
    } else if ("doc/payment_app".equals(document.getType())) {
      limit = "true".equalsIgnoreCase(SinkerServer.readClientAttribute(session, "documents.payment_app.force_accept"));
    }

    List rc = new ArrayList();

    if (limit) {
      rc.add(new Criterion(CriterionType.FORCE_ACCEPT));
    }

    // The result is unmodifiable, so callers cannot add criteria to it.
    return Collections.unmodifiableList(rc);
  }
}
