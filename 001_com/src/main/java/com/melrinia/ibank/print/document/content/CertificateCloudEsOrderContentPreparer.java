/*
 * Adds crypto and organization details to the print data for a cloud certificate order. The export
 * service turns the document's CRYPTO_TYPE and KEY_PARAM_ID into display names. The owner
 * organization's OGRN, OGRN date, KPP and telephone are copied in.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.Map;

public class CertificateCloudEsOrderContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("CRYPTO_NAME", service.getCryptoName(doc.getValueByName("CRYPTO_TYPE")));
        data.put("KEY_PARAM_NAME", service.getCryptoOID(doc.getValueByName("KEY_PARAM_ID")));
        InfOrganization org = service.getOrganization(doc.getOwnerId());
        data.put("OGRN", org.getAttribute("OGRN"));
        data.put("OGRN_DATE", org.getAttribute("OGRN_DATE"));
        data.put("KPP", org.getAttribute("KPP"));
        data.put("TELEPHONE", org.getAttribute("TELEPHONE"));
        // Reads data rather than the document. If IDCARD_TYPE equals "Другой", IDCARD_OTHER is
        // written over it; any other value is written back as it was.
        data.put("IDCARD_TYPE", "Другой".equals(data.get("IDCARD_TYPE")) ? data.get("IDCARD_OTHER") : data.get("IDCARD_TYPE"));
    }
}
