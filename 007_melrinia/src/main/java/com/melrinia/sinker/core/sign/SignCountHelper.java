/*
 * Works out how many signatures a document needs. getSignCount first takes the configured
 * DocSignNum record found through SignPolicy, and gets 0 when none exists. Only if that lookup
 * gives NOT_FOUND does it consider documents on signing, where a completed signer combination
 * yields the number of the document's sign groups.
 */
package com.melrinia.sinker.core.sign;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.SortableObjectSet;

public class SignCountHelper {

  private SignCountHelper() {
    super();
  }

  public static final int NO_SIGNS = 0;

  public static final int NOT_FOUND = -1;

  public static int getSignCount(DatabaseSession session, PersistentDocument doc) throws ChainedException {
    int res = getSignNumber(session, doc);
    if (res != NOT_FOUND)
      return res;
    DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());
    if (status == DocumentStatus.ON_SIGN || status == DocumentStatus.ON_SIGN_LOCAL) {
      SignRightsChecker helper = new SignRightsChecker(session);
      return helper.isSignComplete(doc) ? Integer.bitCount(doc.getSignGroups()) : res;
    } else {
      return res;
    }
  }

  /**
   * Получить настроенное число подписей для документа (DocSignNum). Если настроек нет - вернем 0.
   */
  private static int getSignNumber(DatabaseSession session, PersistentDocument doc) throws ChainedException {
    SortableObjectSet existedSignNums = SignPolicy.querySignRecords(session, doc, DocSignNum.class);
    int numOfSignNums = existedSignNums.size();
    // Without a BID attribute the query matches on the account alone, so several records can come
    // back for one account number; this is only logged, not raised.
    if (SignPolicy.isPaymentDocument(doc) && doc.getAttribule("BID") == null && numOfSignNums > 1) {
      String baseMessage = "SignNumHelper: ВНИМАНИЕ! Несколько разных счетов с номером ";
      String completedMessage = baseMessage + SignPolicy.getMetaValue(doc, "account") + ". " + "Будут использоваться настройки подписи для одного из них.";
      SinkerServer.logMessage(completedMessage);
    }
    // The first record wins: no records give 0, and a single record with signNum 2 gives 2.
    return (numOfSignNums == 0) ? NO_SIGNS : ((DocSignNum) existedSignNums.getObject(0)).getSignNum();
  }

}
