/*
 * Builds the BANK_DETAIL text for a currency conversion form, plus an IS_INSIDE flag.
 * TRANSFER_KIND decides whether the text describes an internal bank (account and bank name) or an
 * external one (account, formatted BIC, country code, name and address on separate lines).
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;
import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

public class CurrencyConvertContentPreparer implements IUserDataContentPreparer {

  public void prepare(PersistentDocument document, Map printData) {
    DocumentContent record = RecordConverter.buildRecord(document.getType(), document.getContent());
    StringBuilder bankDetail = new StringBuilder();

    // The constant comes first in equals, so a null or any non-"INSIDE" value takes the outside
    // branch.
    boolean isInside = "INSIDE".equals(record.get("TRANSFER_KIND"));
    if (isInside) {
      String inside_bnk_name = record.getValueByName("CLN_BNK_NAME");
      String acc_num = record.getValueByName("INSIDE_PURCHASE_ACCOUNT");
      // Example: account A1 and bank name N give "A1 в N". With no account, only the bank name is
      // written.
      bankDetail.append(StringUtils.isEmpty(acc_num) ? "" : acc_num + " в ").append(inside_bnk_name);
    } else {
      String outside_bnk_countryCode = record.getValueByName("OUTSIDE_BNK_COUNTRY_CODE");
      String outside_bnk_bic = record.getValueByName("OUTSIDE_BNK_BIC");
      String outside_bnk_bic_type = record.getValueByName("OUTSIDE_BNK_BIC_TYPE");
      String outside_bnk_name = record.getValueByName("OUTSIDE_BNK_NAME");
      String outside_bnk_addr = record.getValueByName("OUTSIDE_BNK_ADDR");
      String acc_num = record.getValueByName("OUTSIDE_PURCHASE_ACCOUNT");

      String outside_bnk_bic_full = formatBic(outside_bnk_bic, outside_bnk_bic_type);
      // The length test runs after the account and BIC are appended, so "; " appears only if one
      // of them was written. Example: account A1, BIC B1 with no type, country GB, name N, address
      // Z give "A1 в BIC B1; Country Code GB\nN\nZ". The newline after the country part is always
      // added.
      bankDetail.append(StringUtils.isEmpty(acc_num) ? "" : acc_num + " в ").append(outside_bnk_bic_full).
        append(bankDetail.length() == 0 ? "" : "; ").append(StringUtils.isEmpty(outside_bnk_countryCode) ? "" : "Country Code " + outside_bnk_countryCode).append("\n").
        append(StringUtils.isEmpty(outside_bnk_name) ? "" : outside_bnk_name + "\n").
        append(StringUtils.emptyIfNull(outside_bnk_addr));
    }
    printData.put("IS_INSIDE", isInside);
    printData.put("BANK_DETAIL", bankDetail.toString());
  }

  /**
   * An empty BIC gives empty text. An empty type prefixes "BIC " and "SWIFT" prefixes "SWIFT ".
   * Any other type throws IllegalArgumentException.
   */
  private String formatBic(String bic, String bic_type) {
    if (StringUtils.isEmpty(bic)) return "";

    if (StringUtils.isEmpty(bic_type))
      return "BIC " + bic;
    else if ("SWIFT".equals(bic_type))
      return "SWIFT " + bic;
    else
      throw new IllegalArgumentException("Неподдерживаемый тип БИКа: " + bic_type);
  }
}
