/*
 * In the content phase, removes the contract number and contract date from a preacceptance refusal
 * document and changes nothing else.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;

@Bean
public class PreacceptanceRefuseContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument doc) {
        doc.remove("CONTRACT_NUM");
        doc.remove("CONTRACT_DATE");
    }
}
