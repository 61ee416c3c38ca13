package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Puts the document's acceptance info under ACCEPT_INFO, plus LAST_ACCEPT_DATE in every state
 * except ST_FOR_ACCEPTANCE. It is skipped for the listed draft, signing, submitting, local and
 * not-accepted states.
 */
public class AcceptInfoContentPreparer implements IBankDataContentPreparer {
    /**
     * Состояния документов, для которых сведения об акцепте не подготавливаются
     */
    private static List<InfStatus> WITHOUT_ACCEPT_INFO_STATUS_LIST = Arrays.asList(InfStatus.ST_NEW,
            InfStatus.ST_ON_SIGN, InfStatus.ST_ON_SUBMIT, InfStatus.ST_NOT_ACCEPTED,
            InfStatus.ST_NEW_LOCAL, InfStatus.ST_ON_SIGN_LOCAL, InfStatus.ST_ON_SUBMIT_LOCAL,
            InfStatus.ST_DELETED_LOCAL);

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return !WITHOUT_ACCEPT_INFO_STATUS_LIST.contains(document.getStateCode());
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        // получаем сведения об акцептах документа
        Map<String, Object> documentAcceptsInfo = service.getDocumentAcceptsInfo(document);
        if (documentAcceptsInfo != null) {
            context.put("ACCEPT_INFO", documentAcceptsInfo);
            // The first element of acceptInfoItems is taken as the last acceptance, so the order
            // comes from the service. An empty list makes get(0) throw.
            if (document.getStateCode() != InfStatus.ST_FOR_ACCEPTANCE
                    && documentAcceptsInfo.get("acceptInfoItems") != null) {
                List<Map<String, Object>> acceptInfoItems = (List<Map<String, Object>>) documentAcceptsInfo.get("acceptInfoItems");
                Date lastAcceptDate = (Date) acceptInfoItems.get(0).get("actionTime");
                context.put("LAST_ACCEPT_DATE", TimeFormater.format(lastAcceptDate));
            }
        }
    }
}
