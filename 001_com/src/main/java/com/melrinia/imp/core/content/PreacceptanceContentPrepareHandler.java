package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class PreacceptanceContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument doc) {
        // Only the first account in the ACCS list is considered.
        String accountFromList = doc.get("ACCS.0.ACCOUNT");
        String payerAccount = doc.get("PAYER_ACCOUNT");
        if(!ImportUtils.isEmpty(accountFromList)) {//если список счетов не пуст
            // An existing PAYER_ACCOUNT takes precedence over the list entry.
            if(ImportUtils.isEmpty(payerAccount)) {//то переводим данные в поле счета плательщика
                doc.put("PAYER_ACCOUNT", accountFromList);
            }
            //в любом случае контейнер со счетами нам не нужен - от него надо избавиться
            doc.getListField("ACCS").remove();
        }

        // Contract fields are removed regardless of the account handling above.
        doc.remove("CONTRACT_NUM");
        doc.remove("CONTRACT_DATE");

    }
}
