/*
 * Queries documents of type "doc/budget_expense_list" filtered by the search criteria, then walks
 * each document's section arrays and keeps the sections that fit the criteria's date, executor and
 * budget items. collectItems turns each kept section into an extract, and sumAmounts adds up the
 * kept amounts. The query text and its parameter binding are built by two methods that must add
 * the same terms in the same order, because each {?} placeholder gets the next index and is bound
 * by that index.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.BudgetItemQueries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class BudgetExpenseReport {
  private DatabaseSession sinker;
  private SearchCriteria searchCriteria;

  public BudgetExpenseReport(DatabaseSession sinker, SearchCriteria searchCriteria) {
    this.sinker = sinker;
    this.searchCriteria = searchCriteria;
  }

  /**
   * The column filter is included here, since withSubject is true; the sign number is looked up
   * inside the loop and set on the builder before this document's extracts are built, and stays
   * null when no DocSignNum exists.
   */
  public Vector collectItems() throws ChainedException, DocumentQueryException {
    ObjectQuery query = buildQuery(buildQueryString(true), true);
    SortableObjectSet docs = sinker.query(query);
    int n = docs.size();
    BudgetItemExtractBuilder extractBuilder = new BudgetItemExtractBuilder();
    Vector items = new Vector();
    // When onlyLocal is false the list holds one element, null if the period or executor is
    // missing; matchItem returns before touching it in that case.
    List budgetItems = searchCriteria.onlyLocal ?
                       findBudgetItems() :
                       Arrays.asList(new BudgetItemInfo[] { findBudgetItem() });
    for (int i = 0; i < n; i++) {
      String subject = null;
      SortableObjectSet signNums = sinker.query(
          new ObjectQuery(DocSignNum.class, "docType=={0}", "doc/budget_expense_list"));
      if (signNums.size() != 0) {
        subject = Integer.toString(((DocSignNum) signNums.getObject(0)).getSignNum());
      }
      extractBuilder.setSignGroup(subject);
      PersistentDocument doc = (PersistentDocument) docs.getObject(i);
      Vector docItems = new Vector();
      // Element 17 of the document content is cast to an array whose entries are each an Object[]
      // section.
      Object[] sections = (Object[]) doc.getContent()[17];
      for (Object sectionContent : sections) {
        ItemInfo item = matchItem((Object[]) sectionContent, budgetItems);
        if (item != null) {
          docItems.addElement(item);
        }
      }
      if (!docItems.isEmpty()) {
        for (ItemInfo item : (Vector<ItemInfo>) docItems) {
          items.addElement(
              extractBuilder.buildItemExtract(doc, docs.getKey(i), item));
        }
      }
    }
    return items;
  }

  public BudgetItemInfo findBudgetItem() throws ChainedException {
    if (searchCriteria.dateFrom == null || searchCriteria.executor == null) {
      //не указан период или исполнитель
      return null;
    }
    return BudgetItemQueries.findBudgetItem(
        sinker, searchCriteria.dateFrom, searchCriteria.executor, searchCriteria.dateTo);
  }

  /**
   * The column filter is left out (withSubject false), but the status and subject filters still
   * apply.
   */
  public BigDecimal sumAmounts() throws ChainedException, DocumentQueryException {
    BigDecimal total = BigDecimal.ZERO;
    ObjectQuery query = buildQuery(buildQueryString(false), false);
    List budgetItems = searchCriteria.onlyLocal ?
                       findBudgetItems() :
                       Arrays.asList(new BudgetItemInfo[] { findBudgetItem() });
    Enumeration e = sinker.query(query).enumerate();
    while (e.hasMoreElements()) {
      PersistentDocument doc = (PersistentDocument) e.nextElement();
      Object[] sections = (Object[]) doc.getContent()[17];
      for (Object sectionContent : sections) {
        ItemInfo item = matchItem((Object[]) sectionContent, budgetItems);
        if (item != null) {
          total = total.add(item.getAmount());
        }
      }
    }
    return total;
  }

  /**
   * With statuses null, columnNames {"A","B"} and subject "-1", this yields: type=={0} && status
   * match {1} && ((content.4 == {2} && content.3 == {3}) || (content.4 == {4} && content.3 ==
   * {5})) && (content.18 == {6} || content.18 == {7}).
   */
  private String buildQueryString(boolean withSubject) throws DocumentQueryException {
    final StringBuilder buf = new StringBuilder("type=={?} && ");
    buf.append(
        searchCriteria.statuses == null ?
        "status match {?}" :
        "status IN {?}");
    if (withSubject && searchCriteria.columnNames != null) {
      if (searchCriteria.columnNames.length == 1 &&
          "0".equals(searchCriteria.columnNames[0])) {
        buf.append(" && ");
        buf.append("content.4 == {?}");
      } else {
        buf.append(" && ");
        String colTerm = "content.4 == {?} && content.3 == {?}";
        if (searchCriteria.columnNames.length == 1) {
          buf.append(colTerm);
        } else {
          buf.append("(");
          for (int i = 0; i < searchCriteria.columnNames.length; i++) {
            if (i > 0) {
              buf.append(" || ");
            }
            buf.append("(").append(colTerm).append(")");
          }
          buf.append(")");
        }
      }
    }
    if (!isBlank(searchCriteria.subject)) {
      if ("-1".equals(searchCriteria.subject)) {
        buf.append(" && ");
        buf.append("(content.18 == {?} || content.18 == {?})");
      } else {
        buf.append(" && ");
        buf.append("content.18 == {?}");
      }
    }
    //фильтр по границам индексного поля [0] в doc/budget_expense_list
    String indexFilter = "";
    // Both bounds go into the text as quoted literals rather than placeholders, so they take no
    // parameter index; with both set the filter reads ([0]>='t') && ([0]<='n').
    if (searchCriteria.titleFilter != null) {
      indexFilter += "([0]>='" + searchCriteria.titleFilter + "')";
    }
    if (searchCriteria.numberFilter != null) {
      if (searchCriteria.titleFilter != null) {
        indexFilter += " && ";
      }
      indexFilter += "([0]<='" + searchCriteria.numberFilter + "')";
    }
    if (indexFilter.length() > 0) {
      buf.append(" && ").append(
          new DateRangeFilter("doc/budget_expense_list", indexFilter).buildString());
    }

    //заглушки {?} нумеруются по порядку: {0}, {1}, ...
    final String PARAM_STUB = "{?}";
    // Each pass overwrites the '?' after the found '{' with the counter, so the next indexOf finds
    // the next unnumbered stub; the third stub becomes {2}.
    for (int parIndex = 0, nid; (nid = buf.indexOf(PARAM_STUB)) != -1; parIndex++) {
    buf.replace(nid + 1, nid + 2, String.valueOf(parIndex));
    }

    return buf.toString();
  }

  /**
   * Binds parameters in exactly the order buildQueryString placed their stubs; an extra or missing
   * bind shifts every later index.
   */
  private ObjectQuery buildQuery(String queryBody, boolean withSubject) throws ChainedException {
    ObjectQuery query = new ObjectQuery(PersistentDocument.class, queryBody);
    int parIndex = 0;
    query = query.setParameter(parIndex++, "doc/budget_expense_list");
    // A DeletedStatusFilter object is bound for the "match" operator, or the status codes for
    // "IN".
    query.bindParameter(parIndex++,
                        searchCriteria.statuses == null ?
                        (Object) new DeletedStatusFilter() :
                        (Object) searchCriteria.getStatusCodes());
    if (withSubject && searchCriteria.columnNames != null) {
      if (searchCriteria.columnNames.length == 1 &&
          "0".equals(searchCriteria.columnNames[0])) {
        query.bindParameter(parIndex++, null);
      } else {
        for (int i = 0; i < searchCriteria.columnNames.length; i++) {
          query.bindParameter(parIndex++, searchCriteria.columnNames[i]);
          query.bindParameter(parIndex++, searchCriteria.columnKeys[i]);
        }
      }
    }
    if (!isBlank(searchCriteria.subject)) {
      query.bindParameter(parIndex++, searchCriteria.subject);
      if ("-1".equals(searchCriteria.subject)) {
        // The second subject parameter is null, so the term accepts content.18 equal to "-1" or
        // null.
        query.bindParameter(parIndex++, null);
      }
    }
    return query;
  }

  /**
   * Returns null without querying when the period or executor is missing; otherwise it keeps only
   * the later items that pass isSingleUnit.
   */
  private List findBudgetItems() throws ChainedException {
    if (searchCriteria.dateFrom == null || searchCriteria.executor == null) {
      //не указан период или исполнитель
      return null;
    }
    List result = new ArrayList();
    for (BudgetItemInfo info : BudgetItemQueries.findLaterItems(
        sinker, searchCriteria.dateFrom, searchCriteria.executor, searchCriteria.dateTo)) {
      if (isSingleUnit(info)) {
        result.add(info);
      }
    }
    return result;
  }

  private boolean isSingleUnit(BudgetItemInfo info) {
    Object[] content = info.content;
    // True only when element 13 exceeds element 12 by exactly one, e.g. 5 and 4; both must be Long
    // or the cast fails.
    return ((Long) content[13]).longValue() - ((Long) content[12]).longValue() == 1;
  }

  /**
   * Without dateFrom only sections with a null date match, and without an executor only sections
   * with a null expense point match. Otherwise the date must equal dateFrom and a budget item must
   * agree with the section.
   */
  private ItemInfo matchItem(Object[] sectionContent, List budgetItems) {
    Long sectionDate = (Long) sectionContent[3];
    if (searchCriteria.dateFrom == null) {
      return sectionDate == null ? toRow(sectionContent) : null;
    }
    if (!searchCriteria.dateFrom.equals(sectionDate)) {
      return null;
    }
    String sectionExpensePoint = (String) sectionContent[0];
    if (searchCriteria.executor == null) {
      return sectionExpensePoint == null ? toRow(sectionContent) : null;
    }
    if (budgetItems == null) {
      return null;
    }
    Long monthTo = searchCriteria.dateTo;
    // A section with more than six elements supplies its own month-to at index 6, overriding
    // dateTo.
    if (sectionContent.length > 6) {
      monthTo = (Long) sectionContent[6];
    }

    BudgetItemInfo info;

    for (Object o : budgetItems) {
      info = (BudgetItemInfo) o;
      // Matches on a budget item whose element 1 equals the expense point and element 14 equals
      // monthTo; the first such item ends the search.
      if (info.content[1].equals(sectionExpensePoint) && info.content[14].equals(monthTo)) {
        return toRow(sectionContent);
      }
    }
    return null;
  }

  /**
   * Copies section elements 0, 1, 3 and 4 into name, amount, section id and code; element 2 is not
   * used.
   */
  private ItemInfo toRow(Object[] content) {
    ItemInfo po = new ItemInfo();
    po.setName((String) content[0]);
    po.setAmount((BigDecimal) content[1]);
    po.setSectionId((Long) content[3]);
    po.setCode((String) content[4]);
    return po;
  }

  /**
   * Whitespace-only text counts as blank.
   */
  private boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }

}
