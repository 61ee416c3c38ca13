/*
 * Decides whether a document counts as a payment document and uses that choice to pick how sign
 * settings are looked up: by branch and account for payments, by document type otherwise. Meta
 * values are read by rebuilding a record from the document's type and content. Denial errors name
 * either the account or the type description.
 */
package com.melrinia.sinker.core.sign;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.Messages;
import com.melrinia.ui.MetaResources;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.RecordConverter;

public class SignPolicy {

  /**
   * Выбросить исключение, используя название счета или тип документа.
   */
  public static void throwSignDenied(PersistentDocument doc, String knownAccountKey, String unknownAccountKey) throws SinkerException {
    // Both branches throw SinkerException with code 4; the caller supplies the two message keys,
    // and the account or type description is formatted into the chosen one.
    if (isPaymentDocument(doc)) {
      String account = getMetaValue(doc, "account");
      throw new SinkerException(4, Messages.getMessage(knownAccountKey, account));
    } else {
      // Falls back to "?" when the type resource has no desc entry.
      String docType = SinkerServer.getEntityResource(doc.getType()).getString("desc", "?");
      throw new SinkerException(4, Messages.getMessage(unknownAccountKey, docType));
    }
  }

  public static boolean isPaymentDocument(PersistentDocument doc) {
    DocumentContent content = RecordConverter.buildRecord(doc.getType(), doc.getContent());
    // The sign_category text, upper-cased, must name a SignCategory constant, otherwise valueOf
    // throws IllegalArgumentException.
    SignCategory category = SignCategory.valueOf(MetaResources.getText(content, "sign_category").toUpperCase());
    switch (category) {
      case PAYMENT:
        return true;
      case NON_PAYMENT:
        return false;
      case MIXED:
        switch (doc.getType()) {
          case "doc/currency_purchase":
          case "doc/currency_convert":
            // Currency purchase and conversion are payments only when SALE_KIND is WRITING in any
            // letter case.
            return "WRITING".equalsIgnoreCase(content.getValueByName("SALE_KIND"));
          default:
            // Other mixed types are payments when their account meta value is present and
            // non-empty.
            String account = MetaResources.getText(content, "account");
            return account != null && !account.isEmpty();
        }
      default:
          throw new IllegalStateException("Неизвестный тип логики подписи для документов: " + category);
    }
  }

  /**
   * The meta value of the document's type (its doc/meta entry, a ${FIELD} read from the content).
   */
  public static String getMetaValue(PersistentDocument doc, String key) {
    return MetaResources.getText(RecordConverter.buildRecord(doc.getType(), doc.getContent()), key);
  }

  /**
   * @return SortableObjectSet с записями recordClass для счета платежного документа или для типа неплатежного документа
   */
  public static SortableObjectSet querySignRecords(DatabaseSession session, PersistentDocument doc, Class recordClass)
      throws ChainedException {
    ObjectQuery query;
    if (isPaymentDocument(doc)) {
      String branchId = doc.getAttribule("BID");
      String account = getMetaValue(doc, "account");
      // Without a branch attribute a record for this account from any branch matches.
      if (branchId == null) {
        query = new ObjectQuery(recordClass, "account=={0}").setParameter(0, account);
      } else {
        query = new ObjectQuery(recordClass, "branchId=={0} && account=={1}").setParameter(0, branchId)
            .setParameter(1, account);
      }
    } else {
      query = new ObjectQuery(recordClass, "docType=={0}").setParameter(0, doc.getType());
    }
    return session.query(query);
  }

}
