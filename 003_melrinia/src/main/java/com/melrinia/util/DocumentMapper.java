/*
 * Builds flat "doc/budget_item_extract" DefaultContent records either from a stored document or
 * from an account operation. fromDocument resolves the document type's field data, then copies
 * values by matching code lists; fromOperation writes a fixed set of codes from the operation's
 * fields. Dates are rendered as dd.MM.yyyy and the debit with exactly two decimals, using formats
 * built once per mapper.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.PersistentDocument;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

/**
 * Class for mapping PersistentDocument and AccountOperation
 * to DefaultContent
 *
 * @see DefaultContent
 */
class DocumentMapper implements ExtractConstants {
  /**
   * current document type attributes
   */
  private DocumentData documentData;
  /**
   * decimal format used to format debit amount
   */
  private DecimalFormat decimalFormat;
  /**
   * Reused for both the operation date and the document date.
   */
  private SimpleDateFormat dateFormat;

  public DocumentMapper() {
    dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    DecimalFormat fmt = new DecimalFormat();
    fmt.setMinimumFractionDigits(2);
    fmt.setMaximumFractionDigits(2);
    fmt.setGroupingUsed(false);

    // Symbols start from the default locale, so the separator is forced to '.' whatever the
    // locale; with two fixed fraction digits and no grouping, 1234.5 formats as "1234.50".
    DecimalFormatSymbols ds = new DecimalFormatSymbols();
    ds.setDecimalSeparator('.');

    fmt.setDecimalFormatSymbols(ds);

    decimalFormat = fmt;
  }

  /**
   * Maps given document to DefaultContent
   */
  public DefaultContent fromDocument(PersistentDocument document) {
    // Overwritten on every call, so it always reflects the most recently mapped document's type.
    documentData = DocumentTypes.getDocumentData(document.getType());

    DefaultContent defaultCont = document.getDefaultCont();
    DefaultContent content = new DefaultContent("doc/budget_item_extract");

    // CODE_TYPES and FIELD_NAMES are parallel arrays: the code at index i takes the value of the
    // field named at index i, so FIELD_NAMES must be at least as long.
    for (int i = 0; i < CODE_TYPES.length; i++) {
      // A null field name yields a null value for that code instead of a lookup.
      content.add(CODE_TYPES[i], (FIELD_NAMES[i] == null ?
          null : defaultCont.getValue(documentData.getIdByName(FIELD_NAMES[i]))));
    }

    return content;
  }

  /**
   * Maps given operation to DefaultContent
   */
  public DefaultContent fromOperation(AccountOperation ao, String dkey) {
    DefaultContent content = new DefaultContent("doc/budget_item_extract");
    // The caller-supplied key is stored unchanged under "AC".
    content.add("AC", dkey);
    content.add("OD", dateFormat.format(ao.date));
    content.add("OC", DocumentTypes.asString(ao.operationCode));
    content.add("ND", DocumentTypes.asString(ao.documentNumber));
    content.add("DD", dateFormat.format(ao.documentDate));
    content.add("CI", DocumentTypes.asString(ao.corrInn));
    content.add("CA", DocumentTypes.asString(ao.corrAcc));
    content.add("CN", DocumentTypes.asString(ao.corrName));
    content.add("CBB", DocumentTypes.asString(ao.corrBankBic));
    content.add("CBN", DocumentTypes.asString(ao.corrBankName));
    content.add("D", decimalFormat.format(ao.debit));
    // The credit column is always written empty; only the debit amount comes from the operation.
    content.add("C", "");
    content.add("NP", DocumentTypes.asString(ao.paymentPurpose));
    content.add("BC", DocumentTypes.asString(ao.zzBudgetCode));

    return content;
  }

}
