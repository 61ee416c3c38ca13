/*
 * Fills BANK_FULL_NAME, BANK_SHORT_NAME and BANK_ENG_NAME for every document. With a branch ID in
 * attribute "BID", bank details valid at the creation date taken from the history are tried first.
 * If that yields no full name, meta values from SignPolicy are used, topped up from a
 * BankBranchInfo row in the bank database. Empty short and English names fall back to the full
 * name.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignPolicy;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.StringUtils;

import java.util.Date;
import java.util.Map;

/**
 * Заполнение полного наименования банка
 */

public class BankNameContentPreparer implements IBankDataContentPreparer {

    public boolean accepts(PersistentDocument doc) {
        return true;
    }

    public void fillContent(PersistentDocument doc, History hist, Map content) {

        String fullName = null;
        String shortName = null;
        String engName = null;

        String branchId = doc.getAttribule("BID");

        if (StringUtils.isNotEmpty(branchId)) {
            Date docDate = DocumentHistoryUtils.getCreationDate(hist);
            DocumentContent branch =
                DocumentHistoryUtils.findBankDetailsValidAt(Long.valueOf(branchId), docDate);

            if (branch != null) {
                fullName = branch.getValueByName("NAME");
                shortName = branch.getValueByName("SHORT_NAME");
                engName = branch.getValueByName("ENG_NAME");
            }
        }

        // This fallback also runs when branch details exist but lack NAME; engName is then
        // overwritten by the meta value, and shortName only if a branch row is found.
        if (fullName == null) {

            fullName = SignPolicy.getMetaValue(doc, "bankname");
            engName = SignPolicy.getMetaValue(doc, "bankengname");

            if (StringUtils.isNotEmpty(branchId)) {
                try {
                    String query = "branchId=={0}";
                    DatabaseSession session = SinkerServer.getIbankDb();
                    SortableObjectSet result = session.query(
                            new ObjectQuery(BankBranchInfo.class, query, Long.valueOf(branchId)));

                    // Only the first matching row is used; meta values take precedence over its
                    // name and English name, while its short name replaces any earlier one.
                    if (result.size() > 0) {
                        BankBranchInfo branchInfo = (BankBranchInfo) result.getObject(0);
                        fullName = fullName == null ? branchInfo.name : fullName;
                        engName = engName == null ? branchInfo.engName : engName;
                        shortName = branchInfo.shortName;
                    }
                } catch (Exception e) {
                    // Any failure in the lookup, including a non-numeric branch ID, is rethrown
                    // unchecked with the cause attached.
                    throw new RuntimeException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f \u0411\u0430\u043d\u043a\u0430", e);
                }
            }
        }

        content.put("BANK_FULL_NAME", fullName);
        // Empty short or English names fall back to the full name, e.g. an empty SHORT_NAME gives
        // BANK_SHORT_NAME equal to NAME; the full name itself may still be null.
        content.put("BANK_SHORT_NAME", StringUtils.isEmpty(shortName) ? fullName : shortName);
        content.put("BANK_ENG_NAME", StringUtils.isEmpty(engName) ? fullName : engName);
    }

}
