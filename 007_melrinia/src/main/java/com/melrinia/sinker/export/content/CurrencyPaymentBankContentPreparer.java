/*
 * Builds bank-side print data for a currency payment: three settings from system properties and
 * five multi-line blocks describing the client's bank, the client, an intermediary bank, the
 * recipient's bank and the recipient. Every block is built with three helpers. appendIfPresent
 * drops a field together with its prefix and suffix when the value is empty. appendLineBreak adds
 * a newline only when the text does not already end in one. appendAddress closes the block with
 * the address and city. putPrintSettings and the helpers are protected, so subclasses can reuse
 * them.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

public class CurrencyPaymentBankContentPreparer implements IBankDataContentPreparer {

  private static final String CONVERSION_COURSE_KEY = "documents.currency_payment.conversion_course_enable";
  private static final String CURRENCY_DEP_NAME_KEY = "documents.currency_payment.print.currency_dep_name";
  private static final String PRINT_HEAD_KEY = "documents.currency_payment.print.head";

  @Override
  public boolean accepts(PersistentDocument document) {
    return true;
  }

  @Override
  public void fillContent(PersistentDocument document, History history, Map printData) {
    putPrintSettings(printData);

    DocumentContent contentRecord = RecordConverter.buildRecord(document.getType(), document.getContent());
    printData.put("CLN_BNK_INFO", buildClientBankInfo(contentRecord));
    printData.put("CLN_INFO", buildClientInfo(contentRecord));
    printData.put("INTERMED_BNK_INFO", buildIntermediaryBankInfo(contentRecord));
    printData.put("RCPT_BNK_INFO", buildRecipientBankInfo(contentRecord));
    printData.put("RCPT_INFO", buildRecipientInfo(contentRecord));
  }

  protected void putPrintSettings(Map printData) {
    // Conversion course output defaults to enabled when the property is not set.
    printData.put("CONVERSION_COURSE_ENABLE", DocumentHistoryUtils.getBooleanSystemProperty(CONVERSION_COURSE_KEY, true));
    printData.put("PRINT_HEAD", DocumentHistoryUtils.getSystemProperty(PRINT_HEAD_KEY));
    printData.put("CURRENCY_DEP", DocumentHistoryUtils.getSystemProperty(CURRENCY_DEP_NAME_KEY));
  }

  protected String buildClientInfo(DocumentContent rec) {
    StringBuilder sb = new StringBuilder();

    appendIfPresent(sb, null, rec.getValueByName("CLN_NAME"), null);
    appendIfPresent(sb, ", INN ", rec.getValueByName("CLN_INN"), null);

    // Example: name ACME and INN 77 give "ACME, INN 77\n". When both are empty nothing is added,
    // because appendLineBreak skips an empty builder.
    appendLineBreak(sb);

    appendIfPresent(sb, "Acc. N ", rec.getValueByName("PAYER_ACCOUNT"), "\n");

    appendIfPresent(sb, "Code Country: ", rec.getValueByName("CLN_COUNTRY_CODE"), " ");
    appendIfPresent(sb, "Country: ", rec.getValueByName("CLN_COUNTRY"), null);

    appendLineBreak(sb);

    return appendAddress(rec, sb, "CLN").toString();
  }

  /**
   * Appends <prefix>_ADDR and then <prefix>_CITY. The ", " separator is used only when this call
   * wrote an address, judged against the length on entry. Example: "Main 1" and "Oslo" give "Main
   * 1, Oslo", and an empty address gives just "Oslo".
   */
  protected StringBuilder appendAddress(DocumentContent rec, StringBuilder address, String prefix) {
    int prevLen = address.length();

    appendIfPresent(address, null, rec.getValueByName(prefix + "_ADDR"), null);
    appendIfPresent(address, address.length() > prevLen ? ", " : "", rec.getValueByName(prefix + "_CITY"), null);

    return address;
  }

  /**
   * Adds "\n" only to non-empty text that does not already end in one, so a field written with a
   * "\n" suffix does not get a second newline.
   */
  protected void appendLineBreak(StringBuilder sb) {
    int len = sb.length();
    if (len > 0 && sb.charAt(len - 1) != '\n') {
      sb.append("\n");
    }
  }

  /**
   * A null prefix or postfix counts as empty. When data is null or empty, nothing is appended, not
   * even the prefix.
   */
  protected void appendIfPresent(StringBuilder sb, String prefix, String data, String postfix) {
    if (StringUtils.isNotEmpty(data)) {
      sb.append(StringUtils.emptyIfNull(prefix));
      sb.append(data);
      sb.append(StringUtils.emptyIfNull(postfix));
    }
  }

  private String buildClientBankInfo(DocumentContent rec) {
    StringBuilder sb = new StringBuilder();

    appendIfPresent(sb, null, rec.getValueByName("CLN_BNK_NAME"), "\n");

    // The client bank's BIC type is printed as given with no default, unlike the intermediary and
    // recipient banks.
    appendIfPresent(sb, null, rec.getValueByName("CLN_BNK_BIC_TYPE"), " ");
    appendIfPresent(sb, null, rec.getValueByName("CLN_BNK_BIC"), " ");

    appendIfPresent(sb, "Code Country: ", rec.getValueByName("CLN_BNK_COUNTRY_CODE"), null);

    appendLineBreak(sb);

    appendIfPresent(sb, "Country: ", rec.getValueByName("CLN_BNK_COUNTRY"), "\n");

    return appendAddress(rec, sb, "CLN_BNK").toString();
  }

  private String buildIntermediaryBankInfo(DocumentContent rec) {
    StringBuilder sb = new StringBuilder();

    appendIfPresent(sb, null, rec.getValueByName("INTERMED_BNK_NAME"), "\n");

    // An empty BIC type defaults to "BIC", so a code B1 prints as "BIC B1 ".
    String bicType = rec.getValueByName("INTERMED_BNK_BIC_TYPE");
    if (StringUtils.isEmpty(bicType)) {
      bicType = "BIC";
    }
    appendIfPresent(sb, bicType + " ", rec.getValueByName("INTERMED_BNK_BIC"), " ");

    appendIfPresent(sb, "Code Country: ", rec.getValueByName("INTERMED_BNK_COUNTRY_CODE"), null);

    appendLineBreak(sb);

    appendIfPresent(sb, "Country: ", rec.getValueByName("INTERMED_BNK_COUNTRY"), "\n");

    return appendAddress(rec, sb, "INTERMED_BNK").toString();
  }

  private String buildRecipientBankInfo(DocumentContent rec) {
    StringBuilder sb = new StringBuilder();

    appendIfPresent(sb, null, rec.getValueByName("RCPT_BNK_NAME"), "\n");

    String bicType = rec.getValueByName("RCPT_BNK_BIC_TYPE");
    if (StringUtils.isEmpty(bicType)) {
      bicType = "BIC";
    }
    appendIfPresent(sb, bicType + " ", rec.getValueByName("RCPT_BNK_BIC"), " ");
    // Only the recipient bank block includes an account number, written after the BIC on the same
    // line.
    appendIfPresent(sb, "Acc. N ", rec.getValueByName("RCPT_BNK_ACCOUNT"), " ");

    appendIfPresent(sb, "Code Country: ", rec.getValueByName("RCPT_BNK_COUNTRY_CODE"), null);

    appendLineBreak(sb);

    appendIfPresent(sb, "Country: ", rec.getValueByName("RCPT_BNK_COUNTRY"), "\n");

    return appendAddress(rec, sb, "RCPT_BNK").toString();
  }

  /**
   * The recipient's name takes its own line, then the account and country code share the next
   * line, followed by country and address.
   */
  private String buildRecipientInfo(DocumentContent rec) {
    StringBuilder sb = new StringBuilder();

    appendIfPresent(sb, null, rec.getValueByName("RCPT_NAME"), "\n");
    appendIfPresent(sb, "Acc. N ", rec.getValueByName("RCPT_ACCOUNT"), " ");

    appendIfPresent(sb, "Code Country: ", rec.getValueByName("RCPT_COUNTRY_CODE"), null);

    appendLineBreak(sb);

    appendIfPresent(sb, "Country: ", rec.getValueByName("RCPT_COUNTRY"), "\n");

    return appendAddress(rec, sb, "RCPT").toString();
  }
}
