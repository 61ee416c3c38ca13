/*
 * Builds print data for a salary registry. For each settlement document it resolves a transit
 * account and BIC by payment purpose, then sorts those documents by purpose. Separately it
 * composes a period label and the salary-hiding flag. Purpose is the join key throughout:
 * SUM_TRANSFER rows are indexed by it first, and settlement documents look their account up there
 * before asking the service.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfTransitAccount;
import com.melrinia.ibank.print.entity.SalaryPeriods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalaryRegistryContentPreparer implements IUserDataContentPreparer {
    /**
     * Key read from SUM_TRANSFER rows and settlement documents, and from the maps that toMap
     * produces for sorting.
     */
    private static final String PURPOSE_FIELD = "PURPOSE";

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> data) {
        // транзитные счета
        Map<String, InfExportContent> purposeSumTransferMap = new HashMap<String, InfExportContent>();
        InfExportContentList sumTransferList = document.getList("SUM_TRANSFER");
        for (InfExportContent sumTransfer : sumTransferList) {
            String purpose = sumTransfer.getValueByName(PURPOSE_FIELD);
            // When two transfer rows share a purpose, the later one replaces the earlier, so its
            // account and BIC are the ones used.
            purposeSumTransferMap.put(purpose, sumTransfer);
        }

        InfExportContentList settlementDocs = document.getList("DOCUMENTS");
        Map<String, String> purposeTransitAccount = new HashMap<String, String>();
        Map<String, String> purposeTransitAccountBic = new HashMap<String, String>();
        // Only the exact string "0" turns settlement documents off; a missing value or anything
        // else leaves them on.
        boolean showSettlementDocs = !("0".equals((document.get("SETTLEMENT_DOCS_TYPE"))));
        if (showSettlementDocs) {
            List<Map<String, Object>> sortedDocuments = new ArrayList<Map<String, Object>>();
            for (InfExportContent settlementDoc : settlementDocs) {
                String purpose = settlementDoc.getValueByName(PURPOSE_FIELD);
                InfExportContent sumTransfer = purposeSumTransferMap.get(purpose);
                if (sumTransfer != null) {
                    String account = sumTransfer.getValueByName("TRANSIT_ACCOUNT");
                    purposeTransitAccount.put(purpose, account);
                    String bic = sumTransfer.getValueByName("TRANSIT_ACCOUNT_BIC");
                    purposeTransitAccountBic.put(purpose, bic);
                } else {
                    // No transfer row has this purpose, so the account and BIC come from the
                    // service instead.
                    InfTransitAccount transitAccount = service.findTransitAccount(purpose, document);
                    purposeTransitAccount.put(purpose, transitAccount.getAccount());
                    purposeTransitAccountBic.put(purpose, transitAccount.getBic());
                }
                sortedDocuments.add(settlementDoc.toMap());
            }
            data.put("PURPOSE_TRANSIT_ACCOUNT", purposeTransitAccount);
            data.put("PURPOSE_TRANSIT_ACCOUNT_BIC", purposeTransitAccountBic);

            // Orders documents by purpose, with nulls first and two nulls treated as equal;
            // Collections.sort is stable, so documents with the same purpose keep their input
            // order.
            Collections.sort(sortedDocuments, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> doc1, Map<String, Object> doc2) {
                    String purpose1 = (String) doc1.get(PURPOSE_FIELD);
                    String purpose2 = (String) doc2.get(PURPOSE_FIELD);
                    if (purpose1 == null && purpose2 == null) {
                        return 0;
                    } else if (purpose1 == null) {
                        return -1;
                    } else if (purpose2 == null) {
                        return 1;
                    }
                    return purpose1.compareTo(purpose2);
                }
            });
            data.put("SORTED_DOCUMENTS", sortedDocuments);
        }

        // период
        String period;
        String periodInterval = document.getValueByName("PERIOD_INTERVAL");
        period = (periodInterval==null) ? "" :SalaryPeriods.getPeriodName(periodInterval);
        String periodYear = com.melrinia.ibank.print.Util.defaultString(document.getValueByName("PERIOD_YEAR"));
        if (!Util.isEmpty(periodYear)) {
            // With period name P and year Y the label is "P Y"; with no period name it is "Y год";
            // with no year it stays P or empty.
            period += (Util.isEmpty(period) ? (periodYear + " год") : (" " + periodYear));
        }
        data.put("PERIOD", period);

        // скрыты ли суммы зарплат
        data.put("HIDE_SALARY_AMOUNT", service.getHideSalaryAmount(document.getOwnerId()));

        // Written even when false so templates can test it; the account maps and SORTED_DOCUMENTS
        // exist only when it is true.
        data.put("SHOW_SETTLEMENT_DOCS", showSettlementDocs);
    }
}
