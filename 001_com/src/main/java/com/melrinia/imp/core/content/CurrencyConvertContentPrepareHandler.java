/*
 * Completes the outside bank details for transfers whose TRANSFER_KIND is OUTSIDE. The name,
 * country code, address and city come from the swift reference by BIC, and the English country
 * name then comes from the country reference. Other transfer kinds, and a missing BIC, leave the
 * document untouched.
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
public class CurrencyConvertContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument documentProperties,
                               @Inject IReferenceSource referenceSource) {

        final String transferKind = documentProperties.get("TRANSFER_KIND");
        if ("OUTSIDE".equals(transferKind)) {
            updateOutsideBank(documentProperties, referenceSource);
        }
    }

    private void updateOutsideBank(ImportDocument documentProperties,
                                   IReferenceSource referenceSource) {

        final String bic = documentProperties.get("OUTSIDE_BNK_BIC");
        if (ImportUtils.isEmpty(bic)) {
            return;
        }
        // 8-символьный BIC дополняется кодом головного офиса
        final String searchBic
                = (bic.length() == 8)
                ? bic + "XXX"
                : bic;
        // An 8-character BIC such as "ABCDEFGH" is searched as "ABCDEFGHXXX"; a BIC of any other
        // length is searched unchanged.
        final InfFilter bankFilter = new InfFilter("BIC", searchBic);
        final InfTopic swift = referenceSource.getReferenceTopic("swift", bankFilter);
        // When no swift entry matches, the existing OUTSIDE_BNK_* values are kept. On a match, all
        // five fields are overwritten.
        if (!swift.isEmpty()) {
            documentProperties.put("OUTSIDE_BNK_NAME", swift.get("NAME"));
            documentProperties.put("OUTSIDE_BNK_COUNTRY_CODE", swift.get("COUNTRY_CODE"));
            documentProperties.put("OUTSIDE_BNK_ADDR", swift.get("ADDRESS"));
            documentProperties.put("OUTSIDE_BNK_CITY", swift.get("CITY"));
            // Reads back the country code just written. When it is empty, OUTSIDE_BNK_COUNTRY is
            // set to null without querying the country reference.
            final String countryCode = documentProperties.get("OUTSIDE_BNK_COUNTRY_CODE");
            final String bnkCountry = ImportUtils.isEmpty(countryCode)
                    ? null
                    : referenceSource.getReferenceTopicField("country", "CODE", countryCode, "ENG_NAME");
            documentProperties.put("OUTSIDE_BNK_COUNTRY", bnkCountry);
        }
    }
}
