package com.melrinia.ibank.print.document.content.rgb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Подготовщик данных для платежей.
 */
public class RgbCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument exportDocument) {
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {

        // BIC_CODE is put only for branch documents and only when the service returns a non-null
        // code. Otherwise the key stays absent.
        String branchName = (String) exportDocument.get("BRANCH_BNK_NAME");
        String bicCode;
        if (branchName != null && (bicCode = exportService.getBicCode(exportDocument)) != null) {
            additionalContentData.put("BIC_CODE", bicCode);
        }

        // Информация о банке клиента.
        String clientBankInfo = prepareClientBankInfo(exportDocument);
        additionalContentData.put("CLN_BNK_INFO", clientBankInfo);
        // Информация о клиенте.
        String clientInfo = prepareClientInfo(exportDocument);
        additionalContentData.put("CLN_INFO", clientInfo);
        // Информация о промежуточном банке.
        String intermedBankInfo = prepareIntermedBankInfo(exportDocument);
        additionalContentData.put("INTERMED_BNK_INFO", intermedBankInfo);
        // Информация о банке-получателе.
        String rcptBankInfo = prepareRcptBankInfo(exportDocument);
        additionalContentData.put("RCPT_BNK_INFO", rcptBankInfo);
        // Информация о получателе.
        String rcptInfo = prepareRcptInfo(exportDocument);
        additionalContentData.put("RCPT_INFO", rcptInfo);
    }

    /**
     * Подготавливает данные о банке клиента.
     *
     * @param exportDocument документ.
     * @return данные о банке клиента.
     */
    private String prepareClientBankInfo(InfExportDocument exportDocument) {
        StringBuilder builder = new StringBuilder();

        // Наименование клиентского банка.
        Util.buildString(builder, null, exportDocument.getValueByName("CLN_BNK_NAME"), null);
        // Each block is built with Util.buildString calls followed by explicit newlines, so line
        // breaks appear even when the fields before them are empty.
        Util.appendNewLine(builder);

        // Тип БИКа клиентского банка.
        Util.buildString(builder, null, exportDocument.getValueByName("CLN_BNK_BIC_TYPE"), " ");
        // БИК клиентского банка.
        Util.buildString(builder, null, exportDocument.getValueByName("CLN_BNK_BIC"), " ");
        // Код страны клиентского банка.
        Util.buildString(builder, "Code Country: ",
                exportDocument.getValueByName("CLN_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(builder);
        // Наименование страны клиентского банка.
        Util.buildString(builder, "Country: ", exportDocument.getValueByName("CLN_BNK_COUNTRY"),
                "\n");

        // Адрес и город клиентского банка.
        builder = appendAddress(exportDocument, builder, "CLN_BNK");

        return builder.toString();
    }

    /**
     * Подготавливает данные о клиенте.
     *
     * @param exportDocument документ.
     * @return данные о клиенте.
     */
    private String prepareClientInfo(InfExportDocument exportDocument) {
        StringBuilder builder = new StringBuilder();

        // Наименование клиента.
        Util.buildString(builder, null, exportDocument.getValueByName("CLN_NAME"), " ");
        // ИНН клиента.
        Util.buildString(builder, "INN ", exportDocument.getValueByName("CLN_INN"), null);
        Util.appendNewLine(builder);
        // Номер счета клиента.
        if (exportDocument.get("BRANCH_BNK_NAME") == null) {
            Util.buildString(builder, "Acc. N ", exportDocument.getValueByName("CLN_ACCOUNT"), "\n");
        } else {
            Util.buildString(builder, "Acc. N ", exportDocument.getValueByName("PAYER_ACCOUNT"), "\n");
            Util.buildString(builder, "IdCard ", exportDocument.getValueByName("IDCARD"), "\n");
        }

        // Код страны клиента.
        Util.buildString(builder, "Code Country: ",
                exportDocument.getValueByName("CLN_COUNTRY_CODE"), " ");
        // Наименование страны клиента.
        Util.buildString(builder, " Country: ",
                exportDocument.getValueByName("CLN_COUNTRY"), "\n");

        // Адрес клиента.
        builder = appendAddress(exportDocument, builder, "CLN");

        return builder.toString();
    }

    /**
     * Подготавливает данные о промежуточном банке.
     *
     * @param exportDocument документ.
     * @return данные о промежуточном банке.
     */
    private String prepareIntermedBankInfo(InfExportDocument exportDocument) {
        StringBuilder builder = new StringBuilder();

        // Наименование промежуточного банка.
        Util.buildString(builder, null, exportDocument.getValueByName("INTERMED_BNK_NAME"), null);
        Util.appendNewLine(builder);
        // Тип БИКа промежуточного банка.
        Util.buildString(builder, null, exportDocument.getValueByName("INTERMED_BNK_BIC_TYPE"), " ");
        // БИК промежуточного банка.
        Util.buildString(builder, null, exportDocument.getValueByName("INTERMED_BNK_BIC"), " ");
        // Код страны промежуточного банка.
        Util.buildString(builder, "Code Country: ",
                exportDocument.getValueByName("INTERMED_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(builder);
        // Наименование страны промежуточного банка.
        Util.buildString(builder, "Country: ",
                exportDocument.getValueByName("INTERMED_BNK_COUNTRY"), "\n");

        // Адрес промежуточного банка.
        builder = appendAddress(exportDocument, builder, "INTERMED_BNK");

        return builder.toString();
    }

    /**
     * Подготавливает данные о банке-получателе.
     *
     * @param exportDocument документ.
     * @return данные о банке-получателе.
     */
    private String prepareRcptBankInfo(InfExportDocument exportDocument) {
        StringBuilder builder = new StringBuilder();

        // Наименование банка-получателя.
        Util.buildString(builder, null, exportDocument.getValueByName("RCPT_BNK_NAME"), null);
        Util.appendNewLine(builder);
        // Тип БИКа банка-получателя.
        Util.buildString(builder, null, exportDocument.getValueByName("RCPT_BNK_BIC_TYPE"), " ");
        // БИК получателя.
        Util.buildString(builder, null, exportDocument.getValueByName("RCPT_BNK_BIC"), " ");
        Util.appendNewLine(builder);
        // Счет банка получателя.
        Util.buildString(builder, "Acc. N ", exportDocument.getValueByName("RCPT_BNK_ACCOUNT"), " ");
        // Код страны банка-получателя.
        Util.buildString(builder, "Code Country: ",
                exportDocument.getValueByName("RCPT_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(builder);
        // Наименование страны банка-получателя.
        Util.buildString(builder, "Country: ",
                exportDocument.getValueByName("RCPT_BNK_COUNTRY"), "\n");

        // Адрес и город банка-получателя.
        builder = appendAddress(exportDocument, builder, "RCPT_BNK");
        
        return builder.toString();
    }

    /**
     * Подготавливает данные о получатели.
     *
     * @param exportDocument документ.
     * @return данные о получателе.
     */
    private String prepareRcptInfo(InfExportDocument exportDocument) {
        StringBuilder builder = new StringBuilder();

        // Наименование получателя.
        Util.buildString(builder, null, exportDocument.getValueByName("RCPT_NAME"), " ");
        Util.appendNewLine(builder);
        // Счет получателя.
        Util.buildString(builder, "Acc. N ", exportDocument.getValueByName("RCPT_ACCOUNT"), " ");
        Util.appendNewLine(builder);
        // Код страны получателя.
        Util.buildString(builder, "Code Country: ",
                exportDocument.getValueByName("RCPT_COUNTRY_CODE"), " ");
        // Наименование страны получателя.
        Util.buildString(builder, "Country: ",
                exportDocument.getValueByName("RCPT_COUNTRY"), "\n");

        // Адрес получателя.
        builder = appendAddress(exportDocument, builder, "RCPT");
        
        return builder.toString();
    }

    /**
     * Добавляет к StringBuiler адрес и город учреждения.
     * Поля <b>tagCountry</b>_ADDR и <b>tagCountry</b>_CITY из данных документа.
     *
     * @param exportDocument документ.
     * @param builder        строитель.
     * @param tagCountry     префикс полей учреждения.
     * @return строитель с добавленным адресом учреждения.
     */
    private StringBuilder appendAddress(InfExportDocument exportDocument, StringBuilder builder, String tagCountry) {
        // Адрес учреждения.
        int length = builder.length();
        Util.buildString(builder, null, exportDocument.getValueByName(tagCountry + "_ADDR"), null);
        // Если адрес был добавлен, город отделяется запятой.
        String countryAdditionalText = builder.length() > length ? ", " : "";
        // Город учреждения.
        Util.buildString(builder, countryAdditionalText,
                exportDocument.getValueByName(tagCountry + "_CITY"), null);

        return builder;
    }
}
