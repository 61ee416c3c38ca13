/*
 * Fills the template for a corporate card statement request with a fixed request title, a label
 * naming the underlined account and period start, and the underlined period end under its own key.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class CorpCardStatementRequestContentPreparer implements IUserDataContentPreparer
{

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument inDocument,
            Map<String, Object> freemarkerDataMap)
    {
        freemarkerDataMap.put("DOC_TITLE", "ЗАПРОС ВЫПИСКИ");
        // The label differs from the statement preparer only in its request wording; the keys
        // written and the fields read are the same.
        freemarkerDataMap.put("DOC_LABEL", "Запрашиваем выписку по счету корпоративной пластиковой карты "
                + "<u>" + inDocument.get("ACCOUNT") + "</u>"
                + " за период с "
                + "<u>" + inDocument.getValueByName("BEGIN_DATE") + "</u>");
        freemarkerDataMap.put("END_DATE_LABEL", "по <u>" + inDocument.getValueByName("END_DATE") + "</u>");
    }

}
