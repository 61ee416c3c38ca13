/*
 * Builds five multi-line text blocks from a payment document's fields: client, client bank,
 * intermediary bank, recipient bank and recipient. Each field is written by appendLine, which
 * emits the prefix, value and suffix only when the value is non-empty, so a missing field
 * disappears together with its label. Blocks are assembled in a fixed order, and
 * removeTrailingNewline then strips one final '\n'. accepts returns true, so this preparer claims
 * every document.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class MMBankCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

    private static final String NEWLINE = "\n";
    private static final String SPACE = " ";

    @Override
    public boolean accepts(PersistentDocument persistentDocument) {
        return true;
    }

    @Override
    public void fillContent(PersistentDocument document, History history, Map appliedVariables) {
        DocumentContent documentContent = RecordConverter.buildRecord(document.getType(), document.getContent());

        appliedVariables.put("CLN_BNK_INFO", clientBankInfo(documentContent));
        appliedVariables.put("CLN_INFO", clientInfo(documentContent));
        appliedVariables.put("INTERMED_BNK_INFO", intermediaryBankInfo(documentContent));
        appliedVariables.put("RCPT_BNK_INFO", recipientBankInfo(documentContent));
        appliedVariables.put("RCPT_INFO", recipientInfo(documentContent));
    }

    private String clientInfo(DocumentContent documentContent) {
        StringBuilder infoBuilder = new StringBuilder();
        appendLine(infoBuilder, null, documentContent.getValueByName("CLN_NAME"), NEWLINE);
        appendLine(infoBuilder, "Code country: ", documentContent.getValueByName("CLN_COUNTRY_CODE"), NEWLINE);
        appendLine(infoBuilder, "INN: ", documentContent.getValueByName("CLN_INN"), NEWLINE);
        appendLine(infoBuilder, null, documentContent.getValueByName("CLN_ADDR"), NEWLINE);
        appendLine(infoBuilder, null, documentContent.getValueByName("CLN_CITY"), NEWLINE);
        // The last line has no suffix; if the country is empty, the city's newline ends the block
        // and removeTrailingNewline strips it.
        appendLine(infoBuilder, null, documentContent.getValueByName("CLN_COUNTRY"), null);
        removeTrailingNewline(infoBuilder);
        return infoBuilder.toString();
    }

    private String recipientInfo(DocumentContent documentContent) {
        StringBuilder infoBuilder = new StringBuilder();
        appendLine(infoBuilder, null, documentContent.getValueByName("RCPT_NAME"), NEWLINE);
        appendLine(infoBuilder, "Acc. N: ", documentContent.getValueByName("RCPT_ACCOUNT"), NEWLINE);
        appendLine(infoBuilder, null, documentContent.getValueByName("RCPT_COUNTRY"), NEWLINE);
        // City and address share one line, joined by a space.
        appendLine(infoBuilder, null, documentContent.getValueByName("RCPT_CITY"), SPACE);
        appendLine(infoBuilder, null, documentContent.getValueByName("RCPT_ADDR"), null);
        removeTrailingNewline(infoBuilder);
        return infoBuilder.toString();
    }

    /**
     * Passing null for the clearing code and address fields skips those lines for the client bank.
     */
    private String clientBankInfo(DocumentContent documentContent) {
        return bankInfo(
                documentContent,
                null,
                "CLN_BNK_NAME",
                "CLN_BNK_BIC",
                "CLN_BNK_COUNTRY",
                "CLN_BNK_CITY",
                null
        );
    }

    private String intermediaryBankInfo(DocumentContent documentContent) {
        return bankInfo(
                documentContent,
                "INTERMED_BNK_CL_CODE",
                "INTERMED_BNK_NAME",
                "INTERMED_BNK_BIC",
                "INTERMED_BNK_COUNTRY",
                "INTERMED_BNK_CITY",
                "INTERMED_BNK_ADDR"
        );
    }

    private String recipientBankInfo(DocumentContent documentContent) {
        return bankInfo(
                documentContent,
                "RCPT_BNK_CL_CODE",
                "RCPT_BNK_NAME",
                "RCPT_BNK_BIC",
                "RCPT_BNK_COUNTRY",
                "RCPT_BNK_CITY",
                "RCPT_BNK_ADDR"
        );
    }

    /**
     * With name "B", BIC "X", country "C", no city and address "A": after the city step the
     * builder is "B\nSWIFT: X\nC ". ensureTrailingNewline appends "\n" because the last character
     * is a space. The address adds "A\n", and the final strip leaves "B\nSWIFT: X\nC \nA".
     */
    private String bankInfo(
            DocumentContent documentContent,
            String clIdentifierCountry,
            String bankName,
            String bic,
            String country,
            String city,
            String address
    ) {
        StringBuilder infoBuilder = new StringBuilder();
        if (clIdentifierCountry != null) {
            appendLine(infoBuilder, null, documentContent.getValueByName(clIdentifierCountry), NEWLINE);
        }
        appendLine(infoBuilder, null, documentContent.getValueByName(bankName), NEWLINE);
        appendLine(infoBuilder, "SWIFT: ", documentContent.getValueByName(bic), NEWLINE);
        appendLine(infoBuilder, null, documentContent.getValueByName(country), SPACE);
        appendLine(infoBuilder, null, documentContent.getValueByName(city), null);
        // The city line has no suffix, so without this newline the address would run onto the city
        // line. An empty builder gets nothing, so the address becomes the first line.
        ensureTrailingNewline(infoBuilder);
        if (address != null) {
            appendLine(infoBuilder, null, documentContent.getValueByName(address), NEWLINE);
        }
        removeTrailingNewline(infoBuilder);
        return infoBuilder.toString();
    }

    /**
     * Appends only when text exists and the last character is not already '\n', which avoids blank
     * lines between parts.
     */
    private void ensureTrailingNewline(StringBuilder builder) {
        int length = builder.length();
        if ((length > 0) && (builder.charAt(length - 1) != '\n')) {
            builder.append(NEWLINE);
        }
    }

    /**
     * prefix and suffix may be null and are then written as empty.
     */
    private void appendLine(StringBuilder builder, String prefix, String value, String suffix) {
        if (StringUtils.isNotEmpty(value)) {
            builder.append(StringUtils.nullToEmpty(prefix));
            builder.append(value);
            builder.append(StringUtils.nullToEmpty(suffix));
        }
    }

    /**
     * Removes at most one newline, which matches the single suffix appendLine can leave.
     */
    private void removeTrailingNewline(StringBuilder builder) {
        int length = builder.length();
        if ((length > 0 ) && (builder.charAt(length - 1) == '\n')) {
            builder.setLength(length - 1);
        }
    }
}
