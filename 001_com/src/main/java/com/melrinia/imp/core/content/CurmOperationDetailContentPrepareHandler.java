/*
 * Drops ADVANCE_RETURN_DATE from every LIST record when the client property for advance return
 * dates is exactly "false". Any other value, or the default "true" when the property is unset,
 * leaves the records unchanged.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;

@Bean
public class CurmOperationDetailContentPrepareHandler {

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument documentProperties, @Inject IClientSource clientSource) {

        if ("false".equals(clientSource.getClientProperty("documents.cur_monitoring.advance_return_date.enable", "true"))) {
            for (final ImportDocumentRecord currencyDetail : documentProperties.getListField("LIST")) {
                currencyDetail.remove("ADVANCE_RETURN_DATE");
            }
        }
    }
}
