/*
 * Fills the print map for an investment opening document with the interest payment period text,
 * three account descriptions, the agreement name taken from a system property and the amount
 * written in words. The two private helpers build their account descriptions the same way: the
 * account number, then " в ", then bank details picked by a Boolean type flag and by whether a
 * SWIFT code is present. Fields read through doc.get are cast directly, so a value of another type
 * stops preparation with a ClassCastException.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class InvestmentOpenContentPreparer implements IUserDataContentPreparer {

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    userData.put("INTEREST_PAYMENT_PERIOD",
        exportService.getInterestPaymentPeriodDescription(doc.getValueByName("INTEREST_PAYMENT_PERIOD")));
    String investAccountDesc = null;
    // Switching on a String throws NullPointerException if INVEST_ACC_TYPE is null; any code other
    // than "0" or "1" leaves investAccountDesc null, and that null is stored under
    // INVEST_ACC_DESC.
    switch ((String)doc.get("INVEST_ACC_TYPE")) {
      case "0":
        // Plain concatenation turns a missing account, BIC or bank name into the text "null"
        // rather than failing.
        investAccountDesc = doc.get("INVEST_ACC") + " в " + doc.get("BANK_BIC") + ", " + doc.get("BANK_NAME");
        break;
      case "1":
        investAccountDesc = "Внешний счет";
        break;
    }
    userData.put("INVEST_ACC_DESC", investAccountDesc);
    userData.put("INTEREST_ACC_DESC", getInterestAccount(doc));
    userData.put("RETURN_INVEST_ACC_DESC", getReturnInvestAccount(doc));
    userData.put("AGREEMENT_NAME", exportService.getSystemProperty("documents.investment_open.print.agreement_name"));
    userData.put("VERBAL_INVESTMENT_AMOUNT_WITH_CURRENCY",
        Util.sumToVerbalByCurrency(exportService, (BigDecimal) doc.get("INVESTMENT_AMOUNT"), (String) doc.get("INVESTMENT_CUR"), true));
  }

  private String getInterestAccount(InfExportDocument doc) {
    StringBuilder bankDetails = new StringBuilder();
    bankDetails.append(doc.getValueByName("INTEREST_ACC")).append(" в ");
    // Unboxing throws NullPointerException when the flag is absent; true takes the bank from the
    // INTEREST_ACC_BANK_* fields, false falls back to the document's own BANK_BIC and BANK_NAME.
    if ((Boolean)doc.get("INTEREST_ACC_TYPE")) {
      String acctBnkSwift = (String) doc.get("INTEREST_ACC_BANK_SWIFT");
      // A non-null SWIFT code selects the foreign layout, e.g. "ACC в SWIFT, Name, City, CC,
      // Country, Address", while a null one gives "ACC в BIC, Name".
      if (acctBnkSwift != null) {
        bankDetails.append(acctBnkSwift).append(", ").append(doc.getValueByName("INTEREST_ACC_BANK_NAME")).append(", ").
          append(doc.getValueByName("INTEREST_ACC_BANK_CITY")).append(", ");
        String countryCode = (String) doc.get("INTEREST_ACC_BANK_COUNTRY_CODE");
        // The country code is optional, so it is added with its separator only when present,
        // avoiding an empty ", , " in the text.
        if (countryCode != null)
          bankDetails.append(countryCode).append(", ");
        bankDetails.append(doc.getValueByName("INTEREST_ACC_BANK_COUNTRY_NAME")).append(", ").
          append(doc.getValueByName("INTEREST_ACC_BANK_ADDRESS"));
      } else {
       // Банк свой или российский
        bankDetails.append(doc.getValueByName("INTEREST_ACC_BANK_BIC")).append(", ").
          append(doc.getValueByName("INTEREST_ACC_BANK_NAME"));
      }
    } else {
      bankDetails.append(doc.getValueByName("BANK_BIC")).append(", ").
        append(doc.getValueByName("BANK_NAME"));
    }
    return bankDetails.toString();
  }

  /**
   * Same layout as getInterestAccount but over the RETURN_INVEST_ACC_* fields, whose country keys
   * use the shorter BNK_CNT names; a change to one description format needs the same change here.
   */
  private String getReturnInvestAccount(InfExportDocument doc) {
    StringBuilder bankDetails = new StringBuilder();
    bankDetails.append(doc.getValueByName("RETURN_INVEST_ACC")).append(" в ");
    if ((Boolean)doc.get("RETURN_INVEST_ACC_TYPE")) {
      String acctBnkSwift = (String) doc.get("RETURN_INVEST_ACC_BANK_SWIFT");
      if (acctBnkSwift != null) {
        bankDetails.append(acctBnkSwift).append(", ").append(doc.getValueByName("RETURN_INVEST_ACC_BANK_NAME")).append(", ").
          append(doc.getValueByName("RETURN_INVEST_ACC_BANK_CITY")).append(", ");
        String countryCode = (String) doc.get("RETURN_INVEST_ACC_BNK_CNT_CODE");
        if (countryCode != null)
          bankDetails.append(countryCode).append(", ");
        bankDetails.append(doc.getValueByName("RETURN_INVEST_ACC_BNK_CNT_NAME")).append(", ").
          append(doc.getValueByName("RETURN_INVEST_ACC_BANK_ADDRESS"));
      } else {
       // Банк свой или российский
        bankDetails.append(doc.getValueByName("RETURN_INVEST_ACC_BANK_BIC")).append(", ").
          append(doc.getValueByName("RETURN_INVEST_ACC_BANK_NAME"));
      }
    } else {
      bankDetails.append(doc.getValueByName("BANK_BIC")).append(", ").
        append(doc.getValueByName("BANK_NAME"));
    }
    return bankDetails.toString();
  }


}
