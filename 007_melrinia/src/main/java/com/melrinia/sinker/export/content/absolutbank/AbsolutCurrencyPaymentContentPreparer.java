/*
 * Turns a stored currency payment into template fields. The document is parsed into a record, and
 * five text blocks are assembled from prefixed record fields: the client, its bank, the
 * intermediary bank, the recipient's bank and the recipient. The EXPENSE_TYPE label is then
 * matched to the commission enum to set three boolean flags. Every block is built on a
 * StringBuilder through appendIfPresent and appendNewlineIfNeeded.
 */
package com.melrinia.sinker.export.content.absolutbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class AbsolutCurrencyPaymentContentPreparer implements IBankDataContentPreparer {
    private static final String NEWLINE = "\n";

    /**
     * Returns true for every document.
     */
    public boolean accepts(PersistentDocument document) {
        return true;
    }

    /**
     * The text blocks are put first, so if fromLabel throws for an unknown label the map holds
     * them but no commission flag. Otherwise exactly one of the three flags is true.
     */
    public void fillContent(PersistentDocument pd, History history, Map content) {
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        content.put("CLN_BNK_INFO", buildClientBankInfo(record));
        content.put("CLN_INFO", buildClientInfo(record));
        content.put("INTERMED_BNK_INFO", buildIntermediaryBankInfo(record));
        content.put("RCPT_BNK_INFO", buildReceiptBankInfo(record));
        content.put("RCPT_INFO", buildReceiptInfo(record));

        String expenseType = record.getValueByName("EXPENSE_TYPE");
        PaymentCommissionType pct = PaymentCommissionType.fromLabel(expenseType);
        content.put("OUR_COMMISSION", PaymentCommissionType.OUR == pct);
        content.put("BEN_COMMISSION", PaymentCommissionType.BEN == pct);
        content.put("SHA_COMMISSION", PaymentCommissionType.SHA == pct);
    }

    private String buildClientBankInfo(DocumentContent record) {
        String CLN_BNK_PREFIX = "CLN_BNK_";
        // Name and comma are always written. Name A, city B, country C gives "A, B, C"; with no
        // city it gives "A, C".
        StringBuilder clnBnkInfo = new StringBuilder(record.getValueByName(CLN_BNK_PREFIX + "NAME")).append(", ");
        appendIfPresent(clnBnkInfo, null, record.getValueByName(CLN_BNK_PREFIX + "CITY"), ", ");
        appendIfPresent(clnBnkInfo, null, record.getValueByName(CLN_BNK_PREFIX + "COUNTRY"), null);
        return clnBnkInfo.toString();
    }

    private String buildClientInfo(DocumentContent record) {
        StringBuilder clnInfo = new StringBuilder(record.getValueByName("CLN_NAME")).append(NEWLINE);
        // The country code gets its own line. The newline after it is added only if a code was
        // written, because the builder already ends in the newline after the name.
        appendIfPresent(clnInfo, "Code country: ", record.getValueByName("CLN_COUNTRY_CODE"), null);
        appendNewlineIfNeeded(clnInfo);
        appendIfPresent(clnInfo, null, record.getValueByName("CLN_CITY"), ", ");
        appendIfPresent(clnInfo, null, record.getValueByName("CLN_ADDR"), null);
        return clnInfo.toString();
    }

    private String buildIntermediaryBankInfo(DocumentContent record) {
        return buildBankInfo(record, "INTERMED");
    }

    private String buildReceiptBankInfo(DocumentContent record) {
        return buildBankInfo(record, "RCPT");
    }

    /**
     * Serves both intermediary and recipient banks through the prefix, e.g. RCPT reads
     * RCPT_BNK_NAME. The name goes on line one. BIC type, BIC and country code go on line two,
     * e.g. "SWIFT: ABC Code country : DE". City and address form the last line.
     */
    private String buildBankInfo(DocumentContent record, String prefix) {
        final String BNK_PREFIX = prefix + "_BNK_";
        StringBuilder rcptBnkInfo = new StringBuilder();
        appendIfPresent(rcptBnkInfo, null, record.getValueByName(BNK_PREFIX + "NAME"), NEWLINE);
        appendIfPresent(rcptBnkInfo, null, record.getValueByName(BNK_PREFIX + "BIC_TYPE"), ": ");
        appendIfPresent(rcptBnkInfo, null, record.getValueByName(BNK_PREFIX + "BIC"), " ");
        appendIfPresent(rcptBnkInfo, "Code country : ", record.getValueByName(BNK_PREFIX + "COUNTRY_CODE"), null);
        appendNewlineIfNeeded(rcptBnkInfo);
        appendIfPresent(rcptBnkInfo, null, record.getValueByName(BNK_PREFIX + "CITY"), ", ");
        appendIfPresent(rcptBnkInfo, null, record.getValueByName(BNK_PREFIX + "ADDR"), null);
        return rcptBnkInfo.toString();
    }

    private String buildReceiptInfo(DocumentContent record) {
        final String RCPT_PREFIX = "RCPT";
        StringBuilder rcptInfo = new StringBuilder(record.getValueByName(RCPT_PREFIX + "_NAME")).append(NEWLINE)
                .append("Acc: ").append(record.getValueByName(RCPT_PREFIX + "_ACCOUNT")).append(NEWLINE);
        appendIfPresent(rcptInfo, "Code country: ", record.getValueByName(RCPT_PREFIX + "_COUNTRY_CODE"), null);
        appendNewlineIfNeeded(rcptInfo);
        appendIfPresent(rcptInfo, null, record.getValueByName(RCPT_PREFIX + "_CITY"), " ");
        appendIfPresent(rcptInfo, null, record.getValueByName(RCPT_PREFIX + "_ADDR"), null);
        return rcptInfo.toString();
    }

    /**
     * Adds a newline only if the builder is non-empty and does not already end in one, so a
     * skipped optional line leaves no blank line.
     */
    private void appendNewlineIfNeeded(StringBuilder sb) {
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) != '\n') {
            sb.append(NEWLINE);
        }
    }

    /**
     * Writes nothing when the value is null or empty. The separator is passed as the suffix, so it
     * vanishes together with its field.
     */
    private void appendIfPresent(StringBuilder sb, String prefix, String str, String suffix) {
        if (StringUtils.isNotEmpty(str)) {
            sb.append(StringUtils.nullToEmpty(prefix)).append(str).append(StringUtils.nullToEmpty(suffix));
        }
    }

    enum PaymentCommissionType {
        OUR("за наш счет"),
        BEN("за счет Бенефициара"),
        SHA("банка - за наш счет, банков-корр. - за счет Бенефициара");

        private final String label;

        PaymentCommissionType(String label) {
            this.label = label;
        }

        /**
         * Matches labels case-insensitively. A null or unmatched label throws
         * IllegalArgumentException instead of returning null.
         */
        public static PaymentCommissionType fromLabel(String label) {
            for (PaymentCommissionType pct : values()) {
                if (pct.label.equalsIgnoreCase(label)) {
                    return pct;
                }
            }
            throw new IllegalArgumentException("Неизвестный тип списания комиссии: " + label);
        }
    }
}
