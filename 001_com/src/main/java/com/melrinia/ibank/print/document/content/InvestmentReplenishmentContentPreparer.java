/*
 * Adds the bank BIC and correspondent account line for kind "0" replenishments, plus the amount
 * written in words with its currency.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class InvestmentReplenishmentContentPreparer implements IUserDataContentPreparer {

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    // For other kinds, or when the bank lookup by name returns null, BIC_AND_BILL_CORR_BANK is
    // never put, so the template has to cope with the key being absent.
    if ("0".equals(doc.getValueByName("REPLENISHMENT_KIND"))) {
      InfBank bank = exportService.getBankInfoByName(doc.getValueByName("BANK_NAME"));
      if (bank != null) {
        StringBuilder address = new StringBuilder();
        address.append("БИК ").append(bank.getBic()).append(", ");
        String bill_korr = bank.getBillCorr();
        // A null correspondent account leaves only the label, giving "БИК X, Кор. счет ".
        address.append("Кор. счет ").append(bill_korr == null ? "" : bill_korr);
        userData.put("BIC_AND_BILL_CORR_BANK", address.toString());
      }
    }
    // Added for every replenishment kind.
    userData.put("VERBAL_AMOUNT_WITH_CURRENCY",
        Util.sumToVerbalByCurrency(exportService, (BigDecimal) doc.get("AMOUNT"), (String) doc.get("CURRENCY"), true));
  }
}
