/*
 * Turns the payment document's party fields into multi-line text blocks for the printed form, and
 * adds four values read from system properties. prepareContent first copies the system properties.
 * It then builds five blocks: client bank, client, intermediary bank, recipient bank and
 * recipient. Each block reads fields under its own name prefix and goes under a fixed parameter
 * key. Each block has the same shape: name, identifier or account, country code, country, and an
 * address line added last by appendAddress. Each block uses a fresh StringBuilder, so no state is
 * shared between calls.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class CurrencyPaymentBankContentPreparer implements IBankDataContentPreparer {

    /**
     * Keys of system properties copied into the print parameters. The two enable flags are read as
     * booleans with true passed as the default, and the other two as plain strings.
     */
    private static final String CONVERSION_COURSE_ENABLE = "documents.currency_payment.conversion_course_enable";
    private static final String CURRENCY_DEP_NAME = "documents.currency_payment.print.currency_dep_name";
    private static final String PRINT_HEAD = "documents.currency_payment.print.head";
    private static final String ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        // Bank-side content is prepared for every payment document, whatever its state.
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        // System properties are written first. Each of the five blocks then puts its own distinct
        // key, so reordering them does not change the result.
        prepareSystemProperties(parameters, service);
        parameters.put("CLN_BNK_INFO", prepareClientBankInfo(document));
        parameters.put("CLN_INFO", prepareClientInfo(document));
        parameters.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(document));
        parameters.put("RCPT_BNK_INFO", prepareRcptBankInfo(document));
        parameters.put("RCPT_INFO", prepareRcptInfo(document));
    }

    public void prepareSystemProperties(Map<String, Object> parameters, IExportService service) {
        parameters.put("CONVERSION_COURSE_ENABLE", service.getBooleanSystemProperty(CONVERSION_COURSE_ENABLE, true));
        parameters.put("PRINT_HEAD", service.getSystemProperty(PRINT_HEAD));
        parameters.put("CURRENCY_DEP", service.getSystemProperty(CURRENCY_DEP_NAME));
        parameters.put("ADVANCE_RETURN_DATE_ENABLE", service.getBooleanSystemProperty(ADVANCE_RETURN_DATE_ENABLE, true));
    }

    public String prepareClientInfo(InfExportDocument document) {
        StringBuilder text = new StringBuilder();

        Util.buildString(text, null, document.getValueByName("CLN_NAME"), null);
        Util.buildString(text, ", INN ", document.getValueByName("CLN_INN"), null);
        Util.appendNewLine(text);
        Util.buildString(text, "Acc. N ", document.getValueByName("PAYER_ACCOUNT"), "\n");
        Util.buildString(text, "Code Country: ", document.getValueByName("CLN_COUNTRY_CODE"), " ");
        Util.buildString(text, "Country: ", document.getValueByName("CLN_COUNTRY"), null);
        Util.appendNewLine(text);
        appendAddress(document, text, "CLN");
        return text.toString();
    }

    /**
     * Appends the address and then the city for the given prefix; for example, "CLN" reads
     * CLN_ADDR and CLN_CITY. It returns the same builder, so callers can finish with toString.
     */
    protected StringBuilder appendAddress(InfExportDocument document, StringBuilder text, String prefix) {
        // The starting length is kept so that ", " goes before the city only when the address step
        // made the text longer. With both present, the line reads address, comma, city; with no
        // address appended, the city follows the earlier text with no separator.
        int startLength = text.length();
        Util.buildString(text, null, document.getValueByName(prefix + "_ADDR"), null);
        Util.buildString(text, text.length() > startLength ? ", " : "", document.getValueByName(prefix + "_CITY"), null);
        return text;
    }

    private String prepareClientBankInfo(InfExportDocument document) {
        StringBuilder bankName = new StringBuilder();
        Util.buildString(bankName, null, document.getValueByName("CLN_BNK_NAME"), "\n");
        // The client bank's BIC type is printed as found, with no fallback, unlike the
        // intermediary and recipient banks, which default it to "BIC".
        Util.buildString(bankName, null, document.getValueByName("CLN_BNK_BIC_TYPE"), " ");
        Util.buildString(bankName, null, document.getValueByName("CLN_BNK_BIC"), " ");
        Util.buildString(bankName, "Code Country: ", document.getValueByName("CLN_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(bankName);

        Util.buildString(bankName, "Country: ", document.getValueByName("CLN_BNK_COUNTRY"), "\n");

        return appendAddress(document, bankName, "CLN_BNK").toString();
    }

    private String prepareIntermedBankInfo(InfExportDocument document) {
        StringBuilder bankName = new StringBuilder();
        Util.buildString(bankName, null, document.getValueByName("INTERMED_BNK_NAME"), "\n");
        // An empty or missing type falls back to the literal "BIC", so a label always comes before
        // the code.
        String type = Util.defaultIfEmpty(document.getValueByName("INTERMED_BNK_BIC_TYPE"), "BIC");
        Util.buildString(bankName, type + " ", document.getValueByName("INTERMED_BNK_BIC"), " ");
        Util.buildString(bankName, "Code Country: ", document.getValueByName("INTERMED_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(bankName);

        Util.buildString(bankName, "Country: ", document.getValueByName("INTERMED_BNK_COUNTRY"), "\n");

        return appendAddress(document, bankName, "INTERMED_BNK").toString();
    }

    private String prepareRcptBankInfo(InfExportDocument document) {
        StringBuilder bankName = new StringBuilder();
        Util.buildString(bankName, null, document.getValueByName("RCPT_BNK_NAME"), "\n");
        String type = Util.defaultIfEmpty(document.getValueByName("RCPT_BNK_BIC_TYPE"), "BIC");
        Util.buildString(bankName, type + " ", document.getValueByName("RCPT_BNK_BIC"), " ");
        // Only the recipient bank block carries an account number, placed between the identifier
        // and the country code on one line.
        Util.buildString(bankName, "Acc. N ", document.getValueByName("RCPT_BNK_ACCOUNT"), " ");
        Util.buildString(bankName, "Code Country: ", document.getValueByName("RCPT_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(bankName);

        Util.buildString(bankName, "Country: ", document.getValueByName("RCPT_BNK_COUNTRY"), "\n");

        return appendAddress(document, bankName, "RCPT_BNK").toString();
    }

    private String prepareRcptInfo(InfExportDocument document) {
        StringBuilder rcptName = new StringBuilder();
        Util.buildString(rcptName, null, document.getValueByName("RCPT_NAME"), "\n");
        Util.buildString(rcptName, "Acc. N ", document.getValueByName("RCPT_ACCOUNT"), " ");
        Util.buildString(rcptName, "Code Country: ", document.getValueByName("RCPT_COUNTRY_CODE"), null);
        Util.appendNewLine(rcptName);

        Util.buildString(rcptName, "Country: ", document.getValueByName("RCPT_COUNTRY"), "\n");

        return appendAddress(document, rcptName, "RCPT").toString();
    }

}
