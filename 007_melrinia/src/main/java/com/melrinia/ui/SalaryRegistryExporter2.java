/*
 * Collects salary card documents into one registry data map for a report. The constructor picks a
 * field builder and a title by document type. Each populate call first creates the shared
 * "bank-data" header if it is absent, then appends the document's fields as a row of "user-data".
 * Callers pass the same map for every document so that rows accumulate.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.ServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalaryRegistryExporter2 {
    public static final String SALARY_DOC_TYPE = "salary";
    public static final String REGISTRY_CODE = "jr_salary_registry";

    private AbstractDocumentFieldsBuilder docBuilder;
    private final String title;

    /**
     * Accepts only the three listed types; any other type raises ServiceException with code 4.
     */
    public SalaryRegistryExporter2(String docType) throws ServiceException {
        switch (docType) {
            case "doc/salary_recreate_card_order":
                docBuilder = new CardDocumentFields();
                title = "Реестр сотрудников на перевыпуск банковской карты";
                break;
            case "doc/salary_overdraft_order":
                docBuilder = new CardRequestFields();
                title = "Реестр сотрудников на предоставление овердрафта";
                break;
            case "doc/salary_open_card":
                docBuilder = new PersonReportParams();
                title = "Реестр сотрудников для открытия карт";
                break;
            default:
                throw new ServiceException(4,
                        Messages.getMessage("ExportSalaryRegistry-INCORRECT_DOC_TYPE", docType));
        }
    }

    public void populate(DocumentContent documentContent, Map data) {
        // Only the first document of a batch sets the header, so its client and bank names are the
        // ones used.
        if (data.get("bank-data") == null) {
            initBankData(documentContent, data);
        }
        appendRow(documentContent, data);
    }

    private void appendRow(DocumentContent documentContent, Map data) {
        Map row = docBuilder.buildFields(documentContent);
        Map userData = (Map) data.get("user-data");
        if (userData == null) {
            userData = new HashMap();
            data.put("user-data", userData);
        }
        List table = (List) userData.get("TABLE");
        if (table == null) {
            // A freshly created list is stored back below; TABLE_SIZE is refreshed after every
            // append, e.g. 3 after the third row.
            table = new ArrayList();
        }
        table.add(row);
        userData.put("TABLE", table);
        userData.put("TABLE_SIZE", table.size());
    }

    private void initBankData(DocumentContent documentContent, Map data) {
        Map bankData = new HashMap();
        bankData.put("DOC_TYPE", documentContent.getType());
        bankData.put("TITLE", title);
        bankData.put("DATE_DOC", new Date());
        bankData.put("CLIENT_NAME", documentContent.getValueByName("CLIENT_NAME"));
        bankData.put("CLIENT_BANK_NAME", documentContent.getValueByName("CLIENT_BANK_NAME"));
        // This TABLE inside bank-data starts empty and is separate from the user-data TABLE that
        // receives the rows.
        bankData.put("TABLE", new ArrayList());
        data.put("bank-data", bankData);
    }

}
