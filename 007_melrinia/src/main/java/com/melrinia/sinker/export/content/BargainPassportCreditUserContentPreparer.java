/*
 * Rewrites user-entered fields of the credit passport record into the codes the print template
 * expects. Each tranche row first has its repayment description replaced by an attraction code.
 * The contract currency then picks a branch. A three-letter alphabetic code leads to numeric-code
 * lookups for the contract, debt and list-row currencies. Any other value leads to an
 * alphabetic-code lookup from the numeric code, but only when a LIBOR rate code is set. Row maps
 * from getListField are changed in place, and the same lists are stored in printData.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.CurrencyLookup;
import com.melrinia.ui.AttractionCode;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.ServiceException;

import java.util.List;
import java.util.Map;

public class BargainPassportCreditUserContentPreparer implements IUserDataContentPreparer {

  private static final String CURRENCY_CODE_PATTERN = "[A-Z]{3}";

  @SuppressWarnings("unchecked")
  public void prepare(PersistentDocument document, Map printData) {
    DocumentContent record = RecordConverter.buildRecord(document.getType(), document.getContent());

    List transhs = DocumentHistoryUtils.getListField(document, record, "TRANSH");
    for(Map transh : (List<Map>)transhs) {
      String code = AttractionCode.fromDescription((String) transh.get("TRANSH_REPAYMENT_CODE"));
      transh.put("TRANSH_REPAYMENT_CODE", code);
    }
    printData.put("TRANSH", transhs);
    
    String currency = record.getValueByName("CONTRACT_CURRENCY");
    // matches() needs the whole value to be three uppercase Latin letters, so "USD" goes to the
    // else branch while "840" or "usd" stays here. The currency must not be null.
    if(!currency.matches(CURRENCY_CODE_PATTERN)) {
      if(StringUtils.isNotEmpty(record.getValueByName("RATE_LIBOR_CODE"))) {
        String currencyCodeNum = record.getValueByName("CONTRACT_CURRENCY_CODE");
        try {
          CurrencyInfo currencyInfo = CurrencyLookup.findByNumCode(currencyCodeNum);
          // If the numeric code has no match, the numeric code itself is printed in place of the
          // alphabetic one.
          printData.put("ALPHABETIC_CURRENCY_CODE", currencyInfo != null ? currencyInfo.iso_code : currencyCodeNum);
        } catch (ServiceException e1) {
          throw new RuntimeException("Ошибка при определении кода валюты по ее ISO коду: " + currencyCodeNum);
        }
      }
    } else {
      // The stored value is the numeric code that getCurrencyNumCode finds for the ISO code, or
      // null when the code is unknown.
      printData.put("CONTRACT_CURRENCY_NAME", getCurrencyNumCode(currency));

      String debtSumCurrency = record.getValueByName("DEBT_SUM_CURRENCY");
      if(StringUtils.isNotEmpty(debtSumCurrency)) {
        printData.put("DEBT_SUM_CURRENCY", getCurrencyNumCode(debtSumCurrency));
      }

      printData.put("LOAN_1", convertCurrencyFields(DocumentHistoryUtils.getListField(document, record, "LOAN_1"), "LOAN_PAYMENT_CURRENCY"));
      // LOAN_2 rows carry two currency columns, and each is converted on its own.
      printData.put("LOAN_2", convertCurrencyFields(DocumentHistoryUtils.getListField(document, record, "LOAN_2"), "RATE_RETURN_CURRENCY", "LOAN_RETURN_CURRENCY"));
      printData.put("CONTR", convertCurrencyFields(DocumentHistoryUtils.getListField(document, record, "CONTR"), "CONTR_CURRENCY"));
    }
  }
  
  /**
   * For every row map and every named column, replaces the ISO code with its numeric code. A null
   * or unknown code leaves the cell as it was. Returns the same list it received.
   */
  private List convertCurrencyFields(List fields, String... currencyFieldNames) {
    for(Map loan : (List<Map>)fields) {
      for(String currencyFieldName : currencyFieldNames) {
        String currencyCode = getCurrencyNumCode((String)loan.get(currencyFieldName));
        if(currencyCode != null) {
          loan.put(currencyFieldName, currencyCode);
        }
      }
    }
    return fields;
  }

  /**
   * Looks up an ISO alphabetic code through CurrencyLookup. Null input or no match gives null, and
   * a ServiceException from the lookup is rethrown as an unchecked RuntimeException.
   */
  private String getCurrencyNumCode(String currencyCode) {
    try {
      if(currencyCode == null) return null;
      CurrencyInfo currencyInfo = CurrencyLookup.findByIsoCode(currencyCode);
      return currencyInfo == null ? null : currencyInfo.num_code;
    } catch (ServiceException e1) {
      throw new RuntimeException("Ошибка при определении кода валюты по ее ISO коду: " + currencyCode);
    }
  }

}
