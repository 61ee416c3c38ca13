/*
 * Normalizes a legal-info import document in the prepare-content phase using two reference
 * thesauruses. When AGREEMENT_TYPE is empty, it only drops the AUTHORITY list, and only for the
 * profit-getter status. Otherwise it forces that status and remaps PROFIT_GETTER_TYPE onto the
 * resident or non-resident entry. It then strips a fixed set of agreement, license and similar
 * fields, plus one of KIO or OGRN and the AUTHORITY list.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.List;

@Bean
public class LegalInfoContentPrepareHandler {

    private final static String LEGAL_ENTITY_STATUS_PROFIT_GETTER = "2";

    private final static String LEGAL_ENTITY_TYPE_RESIDENT = "0";

    private final static String LEGAL_ENTITY_TYPE_NON_RESIDENT = "1";

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document, @Inject IReferenceSource source) {
        final InfReference legalStatusDict = source.getThesaurus("entity/legal_info", "ref/legal_entity_status");
        // Holds the dictionary VALUE of the entry whose ID is LEGAL_ENTITY_STATUS_PROFIT_GETTER,
        // because the document stores VALUEs while the code reasons about IDs.
        final String thisProfitGetterId = legalStatusDict.findOrEmpty("ID", LEGAL_ENTITY_STATUS_PROFIT_GETTER).get("VALUE");
        if (ImportUtils.isEmpty(document.get("AGREEMENT_TYPE"))) {
            if (thisProfitGetterId.equals(document.get("LEGAL_ENTITY_STATUS"))) {
                // удаляем весь список лиц
                final ImportDocumentList persons = document.getListField("AUTHORITY");
                persons.remove();
            }

            return;
        }

        // Any document with an agreement type is forced to the profit-getter status, whatever
        // status it arrived with.
        document.put("LEGAL_ENTITY_STATUS", thisProfitGetterId);

        final InfReference profitGetterTypeDict = source.getThesaurus("entity/legal_info", "ref/profit_getter_type");

        // PROFIT_GETTER_TYPE holds a dictionary VALUE, so it is first translated to its ID; an
        // empty ID leaves the field unchanged.
        final String profitGetterId = profitGetterTypeDict.findOrEmpty("VALUE", document.get("PROFIT_GETTER_TYPE")).get("ID");
        if (!ImportUtils.isEmpty(profitGetterId)) {
            // IDs "2" and "3" are rewritten to the VALUEs of the resident and non-resident
            // entries; any other ID keeps its value.
            switch (profitGetterId) {
                case "2":
                    document.put("PROFIT_GETTER_TYPE", profitGetterTypeDict.findOrEmpty("ID", LEGAL_ENTITY_TYPE_RESIDENT).get("VALUE"));
                    break;
                case "3":
                    document.put("PROFIT_GETTER_TYPE", profitGetterTypeDict.findOrEmpty("ID", LEGAL_ENTITY_TYPE_NON_RESIDENT).get("VALUE"));
                    break;
            }
        }

        // Must run after the remap above, because it looks up the ID of the rewritten
        // PROFIT_GETTER_TYPE: an input whose ID is "2" becomes the resident VALUE, reads back as
        // "0", and KIO is removed.
        removeUnsuitableFields(document, profitGetterTypeDict);
    }

    /**
     * Every name here is removed whenever an agreement type was present, AGREEMENT_TYPE itself
     * included.
     */
    private final static List<String> FIELD_NAMES_FOR_CLEAR = Arrays.asList

            ("AGREEMENT_TYPE", "AGREEMENT_OTHER", "AGREEMENT_NUMBER", "AGREEMENT_DATE", "AGREEMENT_END_DATE",

                    "REGISTRATION_DATE", "REGISTRATION_ISSUER",

                    "LOCATION_ADDRESS",

                    "AUTHORIZED_TYPE", "AUTHORIZED_SUMM", "AUTHORIZED_CURRENCY", "IS_ON_PLACE",

                    "LICENSE_TYPE", "LICENSE_NUMBER", "LICENSE_DATE", "LICENSE_END_DATE", "LICENSE_ISSUER", "LICENSE_ACTIVITY_TYPE",

                    "BIC", "OKPO"
            );

    private void removeUnsuitableFields(ImportDocument document, InfReference profitGetterTypeDict) {
        for (String unsuitableField : FIELD_NAMES_FOR_CLEAR) {
            document.remove(unsuitableField);
        }

        final String thisProfitType = profitGetterTypeDict.findOrEmpty("VALUE", document.get("PROFIT_GETTER_TYPE")).get("ID");
        if (!ImportUtils.isEmpty(thisProfitType)) {
            // A resident type drops KIO, any other non-empty ID drops OGRN, and a type missing
            // from the dictionary keeps both.
            if (LEGAL_ENTITY_TYPE_RESIDENT.equals(thisProfitType)) {
                document.remove("KIO");
            } else {
                document.remove("OGRN");
            }
        }

        final ImportDocumentList persons = document.getListField("AUTHORITY");
        persons.remove();
    }

}
