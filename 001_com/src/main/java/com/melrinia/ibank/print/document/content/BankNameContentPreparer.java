/*
 * Puts the bank's full, short and English names into the context. Bank data comes first from
 * history, as of the last save date and branch, and falls back to reference data.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Добавить название банка.
 */
public class BankNameContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document){
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        InfBank bankInfo = service.getBankInfoFromHistory(document.getHistory().getLastSaveDate(), document.getBranchId());

        if (bankInfo == null) {
            bankInfo = service.getBankInfoFromRef(document);
        }

        // If both lookups return null, all three keys are still put, with null values.
        String bankName = null;
        String bankShortName = null;
        String bankEngName = null;
        if (bankInfo != null) {
            bankName = bankInfo.getName();
            bankShortName = bankInfo.getShortName();
            bankEngName = bankInfo.getEngName();
        }

        context.put("BANK_FULL_NAME", bankName);
        // Short and English names fall back to the full name when empty.
        context.put("BANK_SHORT_NAME", Util.defaultIfEmpty(bankShortName, bankName));
        context.put("BANK_ENG_NAME", Util.defaultIfEmpty(bankEngName, bankName));
    }
}
