/*
 * Copies client organization details into the print data under keys with a "CLIENT_" prefix. The
 * chosen id is stored as CLIENT_ID. Each listed attribute is copied, so INN becomes CLIENT_INN.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConstructorDocUserContentPreparer implements IUserDataContentPreparer {
    /**
     * The attribute names read from the organization and written to data with the "CLIENT_"
     * prefix.
     */
    private static final List<String> ORG_FIELD_NAME = Arrays.asList("FULL_ORGANIZATION_NAME", "SHORT_NAME", "ADDRESS", "FIO", "INN",
            "OGRN", "OGRN_DATE", "KPP", "TELEPHONE", "FAX", "EMAIL", "DEPARTMENT_NAME");

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        // The recipient, when set, takes precedence over the owner as the client.
        long ownerId = doc.getRecipientId() == null ? doc.getOwnerId() : doc.getRecipientId();
        data.put("CLIENT_ID", ownerId);
        InfOrganization org = service.getOrganization(ownerId);
        ORG_FIELD_NAME.forEach(orgField -> data.put("CLIENT_" + orgField, org.getAttribute(orgField)));
    }
}
