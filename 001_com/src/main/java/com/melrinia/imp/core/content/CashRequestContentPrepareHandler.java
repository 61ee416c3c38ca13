/*
 * During content adaptation, either blanks all identity-card fields when TYPE is "1" or forces
 * TYPE to "0". It then fills a missing client INN from the client source.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ClientFieldKey;

@Bean
public class CashRequestContentPrepareHandler {

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument content, @Inject IClientSource clientSource) {
        // Any TYPE other than "1", including an absent one, becomes "0", so later phases see only
        // these two values.
        if ("1".equals(content.get("TYPE"))) {
            content.put("IDCARD_TYPE", "");
            content.put("IDCARD_OTHER", "");
            content.put("IDCARD_SERIES", "");
            content.put("IDCARD_NUMBER", "");
            content.put("IDCARD_ISSUE_DATE", "");
            content.put("IDCARD_ISSUER", "");
            content.put("IDCARD_CODE_SUBDIVISION", "");
        } else {
            content.put("TYPE", "0");
        }
        // With a null default, an absent INN reads as null. Only then is the client's INN looked
        // up and written, so an imported value is kept.
        String clientInn = content.get("CLN_INN", null);
        if (clientInn == null) {
            clientInn = clientSource.getClientField(ClientFieldKey.INN);
            content.put("CLN_INN", clientInn);
        }
    }
}
