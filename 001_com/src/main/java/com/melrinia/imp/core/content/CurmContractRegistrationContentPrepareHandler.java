/*
 * During adaptation, fills the contract type description from the contract type thesaurus when
 * only the code is given. It also clears every field of the NR records when a previous UNC is
 * present.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class CurmContractRegistrationContentPrepareHandler {

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument content, @Inject IReferenceSource referenceSource) {
        final String contractType = content.get("CONTRACT_TYPE");
        // Runs only when a type code exists and no description was supplied. The stored text reads
        // "code - description", and nothing is written when the thesaurus has no entry.
        if (!ImportUtils.isEmpty(contractType) && ImportUtils.isEmpty(content.get("CONTRACT_TYPE_DESC"))) {
            final String contractTypeDesc = referenceSource.findTopicFromThesaurus("entity/curm_contract_registration", "ref/contract_type", "VALUE", "CODE", contractType);
            if (contractTypeDesc != null) {
                content.put("CONTRACT_TYPE_DESC", contractType + " - " + contractTypeDesc);
            }
        }

        // если поле УНК заполнено, то из записей NR удаляются все поля
        if (!ImportUtils.isEmpty(content.get("UNC_PREV"))) {
            // The NR records themselves stay in the list; only their named fields are removed.
            content.getListField("NR")
                    .forEach(record -> record.getRecordNames()
                            .forEach(record::remove));
        }
    }
}
