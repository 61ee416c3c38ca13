/*
 * Prepares print fields for opening a minimum balance deposit: the interest payment period text,
 * the deposit account description at the document's bank, the interest account description and the
 * agreement name from a system property. The interest account layout depends on a numeric type
 * code.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class MinBalanceOpenContentPreparer implements IUserDataContentPreparer {
  /**
   * Key of the system property holding the agreement name placed under AGREEMENT_NAME.
   */
  private static final String MIN_BALANCE_OPEN_PRINT_AGREEMENT_NAME = "documents.min_balance_open.print.agreement_name";

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    userData.put("INTEREST_PAYMENT_PERIOD",
        exportService.getInterestPaymentPeriodDescription(doc.getValueByName("INTEREST_PAYMENT_PERIOD")));
    String minBalanceAccount = (String) doc.get("MIN_BALANCE_ACC");
    String bankBIC = (String) doc.get("BANK_BIC");
    String bankName = (String) doc.get("BANK_NAME");
    // Always describes the account at the document's own bank; missing parts print as "null".
    userData.put("MIN_BALANCE_ACCOUNT_DESC", minBalanceAccount + " в " + bankBIC + ", " + bankName);
    // A null or non-numeric type code makes Integer.valueOf throw NumberFormatException before any
    // description is built.
    int interestAccountType = Integer.valueOf(doc.getValueByName("INTEREST_ACC_TYPE"));
    StringBuilder interestAccountDesc = new StringBuilder();
    switch (interestAccountType) {
      case 0: // Мин. остаток
        interestAccountDesc.append(minBalanceAccount).append(" в ")
                .append(bankBIC).append(", ").append(bankName);
        break;
      case 1: // Открытый счет
        interestAccountDesc.append(doc.getValueByName("INTEREST_ACC")).append(" в ")
                .append(bankBIC).append(", ").append(bankName);
        break;
      case 2: // Прочий счет
        interestAccountDesc.append(doc.getValueByName("INTEREST_ACC")).append(" в ");
        // As in the investment opening preparer, a non-null SWIFT code picks the foreign bank
        // layout and a null one the BIC layout.
        String acctBnkSwift = doc.getValueByName("INTEREST_ACC_BANK_SWIFT");
        if (acctBnkSwift != null) {
          interestAccountDesc.append(acctBnkSwift).append(", ")
                  .append(doc.getValueByName("INTEREST_ACC_BANK_NAME")).append(", ")
                  .append(doc.getValueByName("INTEREST_ACC_BANK_CITY")).append(", ");
          // Read with a cast rather than getValueByName, so a non-String value here throws
          // ClassCastException.
          String bnkCnt = (String) doc.get("INTEREST_ACC_BANK_COUNTRY_CODE");
          if (bnkCnt != null) {
            interestAccountDesc.append(bnkCnt).append(", ");
          }
          // The country name key here is INTEREST_ACC_BANK_COUNTRY, not the _COUNTRY_NAME key used
          // by the investment opening preparer.
          interestAccountDesc.append(doc.getValueByName("INTEREST_ACC_BANK_COUNTRY")).append(", ")
                  .append(doc.getValueByName("INTEREST_ACC_BANK_ADDRESS"));
        } else {
          // Банк свой или российский
          interestAccountDesc.append(doc.getValueByName("INTEREST_ACC_BANK_BIC")).append(", ")
                  .append(doc.getValueByName("INTEREST_ACC_BANK_NAME"));
        }
        break;
      default:
        // Any type code other than 0, 1 or 2, for example 3, aborts preparation with an exception
        // naming that code.
        throw exportService.createException("Некорректный тип счета выплаты процентов: " + interestAccountType);
    }
    userData.put("INTEREST_PAYMENT_ACCOUNT_DESC", interestAccountDesc.toString());
    userData.put("AGREEMENT_NAME", exportService.getSystemProperty(MIN_BALANCE_OPEN_PRINT_AGREEMENT_NAME));
  }

}
