/*
 * Prepares print fields for an investment withdrawal: recipient bank details, a contract number
 * and date line, and the amount written in words. For transfer kind "1" the bank details come from
 * the document's RCPT_* fields, shaped by the BIC or SWIFT identifier type. For any other kind the
 * document's own bank name is looked up through exportService.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class InvestmentWithdrawalContentPreparer implements IUserDataContentPreparer {

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    if (("1").equals(doc.getValueByName("TRANSFER_KIND"))) {
      // Switching on a null type throws NullPointerException, and a type other than "BIC" or
      // "SWIFT" adds no bank details at all.
      switch (doc.getValueByName("RCPT_BANK_BIC_TYPE")) {
        case "BIC":
          userData.put("BIC_AND_BILL_CORR_BANK",
              new StringBuilder("БИК ").append(doc.getValueByName("RCPT_BANK_BIC")).append(", Кор. счет ").append(Util.defaultString(doc.getValueByName("RCPT_BANK_ACCOUNT"))).toString());
          break;
        case "SWIFT":
          String bankCountry = doc.getValueByName("RCPT_BANK_COUNTRY_CODE");
          // The result is "Город City" alone, or "Город City, Код страны CC Country" when a
          // country code is present; a null city prints as "null".
          String swiftDetails = new StringBuilder("Город ").append(doc.getValueByName("RCPT_BANK_CITY")).toString();
          if (bankCountry != null) {
            swiftDetails += new StringBuilder(", Код страны ").append(bankCountry).append(" ").append(doc.getValueByName("RCPT_BANK_COUNTRY")).toString();
          }
          userData.put("SWIFT_DETAILS", swiftDetails);
          break;
      }
    } else {
      String bankName = doc.getValueByName("BANK_NAME");
      userData.put("RCPT_BANK_NAME", bankName);
      // When the bank is not found, only RCPT_BANK_NAME is set and the BIC line is left out.
      InfBank infBank = exportService.getBankInfoByName(bankName);
      if (infBank != null) {
        userData.put("BIC_AND_BILL_CORR_BANK",
            new StringBuilder("БИК ").append(infBank.getBic()).append(", Кор. счет ").append(Util.defaultString(infBank.getBillCorr())).toString());
      }
    }
    String date = doc.getValueByName("CONTRACT_DATE");
    String contractNum = doc.getValueByName("CONTRACT_NUM");
    // Builds "N от D" from both parts, "N " with a trailing space from the number alone, "от D"
    // from the date alone, and an empty string when Util.isEmpty holds for both.
    StringBuilder contract = new StringBuilder();
    if (Util.isEmpty(contractNum)) {
      contract.append("");
    } else {
      contract.append(contractNum).append(" ");
    }
    if (Util.isEmpty(date)) {
      contract.append("");
    } else {
      contract.append("от ").append(date);
    }
    userData.put("CONTRACT_DETAILS", contract.toString());
    
    // The amount in words is added for every transfer kind, after the contract details.
    userData.put("VERBAL_WITHDRAWAL_AMOUNT_WITH_CURRENCY",
        Util.sumToVerbalByCurrency(exportService, (BigDecimal) doc.get("WITHDRAWAL_AMOUNT"), (String) doc.get("WITHDRAWAL_CURRENCY"), true));
  }
}
