/*
 * Turns a stored currency payment document into five multi-line text blocks for the client bank,
 * client, intermediary bank, receiver bank and receiver, and adds a BIC code looked up by branch
 * bank name when one is given. All of these go into the caller's content map. fillContent converts
 * the document once and hands the same record to each builder. Each builder fills its own
 * StringBuilder through appendField, which drops blank values together with their labels, and
 * through appendLineBreak and appendAddress, which keep separators from piling up.
 */
package com.melrinia.sinker.export.content.rgb;

import com.melrinia.sinker.export.content.IBankDataContentPreparer;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.BanksLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.util.Map;
import java.util.Properties;

public class RgbCurrencyPaymentContentPreparer implements IBankDataContentPreparer {
    private static final String SPACE = " ";
    private static final String NEWLINE = "\n";

    /**
     * Returns true for any document it is offered, so this class itself never declines a document.
     */
    public boolean accepts(PersistentDocument document) {
        return true;
    }

    public void fillContent(PersistentDocument doc, History history, Map content) {

        // The record is built once here, and every builder below reads from this same instance.
        DocumentContent document = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        String bankName = document.getValueByName("BRANCH_BNK_NAME");
        // The lookup runs only when the branch bank name has text; otherwise BIC_CODE is not put,
        // and the map keeps whatever it already held under that key.
        if (StringUtils.hasText(bankName)) {
            try {
                // Look up the BIC code of the branch bank by its name
                String bicCode = (String) ((RecordSet) new BanksLoader().handle(new ServiceRequest(null, null, new Properties(), null)).data).findValue("BIC","NAME", bankName);
                // When the lookup yields no text, BIC_CODE is left unset rather than put as empty.
                if (StringUtils.hasText(bicCode)) {
                    content.put("BIC_CODE", bicCode);
                }
            } catch (ServiceException e) {
                throw new RuntimeException("Ошибка при заполнении поля BIC_CODE");
            }
        }

        // All five keys are always put, and a block is an empty string when every field it reads
        // is blank.
        content.put("CLN_BNK_INFO", buildClientBankInfo(document));
        content.put("CLN_INFO", buildClientInfo(document));
        content.put("INTERMED_BNK_INFO", buildIntermediaryBankInfo(document));
        content.put("RCPT_BNK_INFO", buildReceiverBankInfo(document));
        content.put("RCPT_INFO", buildReceiverInfo(document));
    }

    /**
     * Layout is name, then "BIC-type BIC Code Country: CC", then "Country: ...", then address and
     * city. For example: "Bank A\nSWIFT ABCD Code Country: DE\nCountry: Germany\nMain 1, Berlin".
     */
    private String buildClientBankInfo(DocumentContent document) {
        StringBuilder sb = new StringBuilder();

        appendField(sb, null, document.getValueByName("CLN_BNK_NAME"), null);
        appendLineBreak(sb);

        // When the country code is blank, the SPACE postfixes stay at the end of this line before
        // the newline, as in "SWIFT ABCD \n".
        appendField(sb, null, document.getValueByName("CLN_BNK_BIC_TYPE"), SPACE);
        appendField(sb, null, document.getValueByName("CLN_BNK_BIC"), SPACE);
        appendField(sb, "Code Country: ", document.getValueByName("CLN_BNK_COUNTRY_CODE"), null);
        appendLineBreak(sb);

        appendField(sb, "Country: ", document.getValueByName("CLN_BNK_COUNTRY"), NEWLINE);

        appendAddress(document, sb, "CLN_BNK");

        return sb.toString();
    }

    private String buildClientInfo(DocumentContent document) {
        StringBuilder sb = new StringBuilder();
        appendField(sb, null, document.getValueByName("CLN_NAME"), SPACE);
        appendField(sb, "INN ", document.getValueByName("CLN_INN"), null);
        appendLineBreak(sb);

        // Picks the account line by whether get returns null for BRANCH_BNK_NAME. A non-null value
        // writes the payer account and ID card lines instead of the client account.
        if (document.get("BRANCH_BNK_NAME") == null) {
            appendField(sb, "Acc. N ", document.getValueByName("CLN_ACCOUNT"), NEWLINE);
        } else {
            appendField(sb, "Acc. N ", document.getValueByName("PAYER_ACCOUNT"), NEWLINE);
            appendField(sb, "IdCard ", document.getValueByName("IDCARD"), NEWLINE);          
        }
  
        // The SPACE postfix plus the leading space of " Country: " give two spaces, as in "Code
        // Country: DE  Country: Germany".
        appendField(sb, "Code Country: ", document.getValueByName("CLN_COUNTRY_CODE"), SPACE);
        appendField(sb, " Country: ", document.getValueByName("CLN_COUNTRY"), NEWLINE);

        appendAddress(document, sb, "CLN");

        return sb.toString();
    }

    /**
     * Uses the same layout as the client bank block, with INTERMED_BNK fields.
     */
    private String buildIntermediaryBankInfo(DocumentContent document) {
        StringBuilder sb = new StringBuilder();

        appendField(sb, null, document.getValueByName("INTERMED_BNK_NAME"), null);
        appendLineBreak(sb);

        appendField(sb, null, document.getValueByName("INTERMED_BNK_BIC_TYPE"), SPACE);
        appendField(sb, null, document.getValueByName("INTERMED_BNK_BIC"), SPACE);
        appendField(sb, "Code Country: ", document.getValueByName("INTERMED_BNK_COUNTRY_CODE"), null);
        appendLineBreak(sb);

        appendField(sb, "Country: ", document.getValueByName("INTERMED_BNK_COUNTRY"), NEWLINE);

        appendAddress(document, sb, "INTERMED_BNK");

        return sb.toString();
    }

    /**
     * Unlike the other bank blocks, the BIC line ends after the BIC, and the bank account shares
     * the next line with the country code.
     */
    private String buildReceiverBankInfo(DocumentContent document) {
        StringBuilder sb = new StringBuilder();

        appendField(sb, null, document.getValueByName("RCPT_BNK_NAME"), null);
        appendLineBreak(sb);

        appendField(sb, null, document.getValueByName("RCPT_BNK_BIC_TYPE"), SPACE);
        appendField(sb, null, document.getValueByName("RCPT_BNK_BIC"), SPACE);
        appendLineBreak(sb);

        appendField(sb, "Acc. N ", document.getValueByName("RCPT_BNK_ACCOUNT"), SPACE);
        appendField(sb, "Code Country: ", document.getValueByName("RCPT_BNK_COUNTRY_CODE"), null);
        appendLineBreak(sb);

        appendField(sb, "Country: ", document.getValueByName("RCPT_BNK_COUNTRY"), NEWLINE);

        appendAddress(document, sb, "RCPT_BNK");

        return sb.toString();
    }

    private String buildReceiverInfo(DocumentContent document) {
        StringBuilder sb = new StringBuilder();

        appendField(sb, null, document.getValueByName("RCPT_NAME"), SPACE);
        // After a blank name the buffer is still empty, so no newline is added and the block does
        // not start with an empty line.
        appendLineBreak(sb);

        appendField(sb, "Acc. N ", document.getValueByName("RCPT_ACCOUNT"), SPACE);
        appendLineBreak(sb);

        appendField(sb, "Code Country: ", document.getValueByName("RCPT_COUNTRY_CODE"), SPACE);
        appendField(sb, "Country: ", document.getValueByName("RCPT_COUNTRY"), NEWLINE);

        appendAddress(document, sb, "RCPT");

        return sb.toString();
    }

    /**
     * The length is taken before the address so that ", " goes in only when this call actually
     * wrote an address. For example, a blank address with city "Berlin" gives "Berlin" and not ",
     * Berlin". The returned builder is not used by callers.
     */
    private StringBuilder appendAddress(DocumentContent document, StringBuilder sb, String prefix) {
        int length = sb.length();

        appendField(sb, null, document.getValueByName(prefix + "_ADDR"), null);
        appendField(sb, sb.length() > length ? ", " : "", document.getValueByName(prefix + "_CITY"), null);

        return sb;
    }

    /**
     * Adds a newline only to a non-empty buffer that does not already end in one. This means a
     * field ending in NEWLINE, or a group of fields that were all blank, does not produce an empty
     * line.
     */
    private void appendLineBreak(StringBuilder sb) {
        int length = sb.length();
        if (length > 0 && sb.charAt(length - 1) != NEWLINE.charAt(0)) {
            sb.append(NEWLINE);
        }
    }

    /**
     * A value without text adds nothing, not even its prefix or postfix. A null prefix or postfix
     * goes through nullToEmpty, which is why callers pass null for none.
     */
    private void appendField(StringBuilder sb, String prefix, String value, String postfix) {
        if (StringUtils.hasText(value)) {
            sb.append(StringUtils.nullToEmpty(prefix)).append(value).append(StringUtils.nullToEmpty(postfix));
        }
    }
}
