/*
 * Normalizes a salary card-reissue document during the prepare-content phase. The employee
 * corrector runs first on the name and passport fields, and only when it reports success do the
 * department corrector and the new-card update run. The new-card update looks up an entry in the
 * "salary_card_types" reference. It searches by the document's NEW_CARD_TYPE_ID first, and if that
 * finds nothing, by NEW_CARD_TYPE plus NEW_CARD_CURRENCY. It then overwrites all three NEW_CARD_*
 * fields from that entry.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class SalaryRecreateCardOrderHandler {

    /**
     * The annotation tags this array as the fields required for validation, and prepareContent
     * passes the same array to the employee corrector.
     */
    @Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
    public static final String[] FIO_AND_PASSPORT_FIELDS = {
            "FIRST_NAME",
            "LAST_NAME",
            "IDCARD_TYPE",
            "IDCARD_SERIAL",
            "IDCARD_NUMBER",
            "IDCARD_ISSUE_DATE"
    };

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportDocument document,
            @Inject IClientSource clientSource,
            @Inject IReferenceSource referenceSource,
            @Inject SalaryEmployeeCorrector employeeCorrector,
            @Inject SalaryDepartmentCorrector departmentCorrector) {

        // A false result leaves departments and new-card fields untouched.
        boolean correct = employeeCorrector.apply(FIO_AND_PASSPORT_FIELDS);

        if (correct) {
            departmentCorrector.apply();
            updateNewCardFields(document, referenceSource, clientSource);
        }
    }

    private void updateNewCardFields(ImportDocument document, IReferenceSource referenceSource,
            IClientSource clientSource) {
        // All three fields are written even when the resolved topic is empty, so values the
        // document already had are replaced by whatever the empty topic returns.
        InfTopic topic = resolveNewCardType(document, referenceSource, clientSource);
        document.put("NEW_CARD_TYPE_ID", topic.get("ID"));
        document.put("NEW_CARD_TYPE", topic.get("CARD_TYPE"));
        document.put("NEW_CARD_CURRENCY", topic.get("CURRENCY"));
    }

    private InfTopic resolveNewCardType(ImportDocument document, IReferenceSource referenceSource,
            IClientSource clientSource) {
        InfTopic result = new InfTopic();
        // Only the exact client attribute value "1" allows the lookup; any other value returns the
        // fresh empty topic.
        if (!"1".equals(clientSource.getClientAttribute(ClientFieldKey.ALLOW_CHANGE_CARD_TYPE).
                getAsString()) ) {
            return result;
        }
        String cardTypeId;
        // A blank ID, or an ID that matches no entry (empty result), falls through to the
        // type-and-currency search below.
        if(!ImportUtils.isEmpty(cardTypeId=document.get("NEW_CARD_TYPE_ID"))) {
            result = findCardTypeById(cardTypeId, referenceSource);
        }
        if(result.isEmpty()) {
            String cardType = document.get("NEW_CARD_TYPE");
            String cardCurrency = document.get("NEW_CARD_CURRENCY");
            // Both type and currency must be non-empty; otherwise the result stays empty.
            if(!ImportUtils.isEmpty(cardType) && !ImportUtils.isEmpty(cardCurrency)) {
                result = findCardTypeByCardTypeAndCurrency(cardType,cardCurrency, referenceSource);
            }
        }
        return result;
    }

    private InfTopic findCardTypeById(String cardTypeId, IReferenceSource referenceSource) {
        return referenceSource.getReferenceTopic("salary_card_types",new InfFilter("ID",cardTypeId));
    }

    private InfTopic findCardTypeByCardTypeAndCurrency(String cardType, String cardCurrency, IReferenceSource referenceSource) {
        return referenceSource.getReferenceTopic("salary_card_types", new InfFilter("CARD_TYPE", cardType).set("CURRENCY",cardCurrency));
    }
}
