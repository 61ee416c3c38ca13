/*
 * Fills the header, department name and phone list for a statement connecting or disconnecting a
 * service. isNeededToPrepare accepts every document.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceStatementContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> data) {
        StringBuilder title = new StringBuilder("на ");
        // Only STATEMENT_TYPE "1" yields "подключение"; any other value, including a missing one,
        // yields "отключение".
        title.append("1".equals(document.getValueByName("STATEMENT_TYPE")) ? "подключение" : "отключение");
        title.append(" услуги «").append(document.getValueByName("SERVICE_TYPE")).append("»");
        data.put("TITLE", title.toString());

        InfOrganization organization = service.getOrganization(document.getOwnerId());
        data.put("DEPARTMENT_NAME", (String) organization.getAttribute("DEPARTMENT_NAME"));

        List<String> phoneNumbers = new ArrayList<String>();
        // Checks the fixed slots PHONE_NUMBER_1 to PHONE_NUMBER_3 and skips missing ones, giving
        // each present number the +7 prefix, so numbers a and c in slots 1 and 3 give "+7a, +7c".
        for (int i = 1; i <= 3; i++) {
            String phoneNumber = (String) document.get("PHONE_NUMBER_" + i);
            if (phoneNumber != null) {
                phoneNumbers.add("+7" + phoneNumber);
            }
        }
        data.put("PHONE_NUMBERS", Util.join(phoneNumbers, ", "));
    }
}
