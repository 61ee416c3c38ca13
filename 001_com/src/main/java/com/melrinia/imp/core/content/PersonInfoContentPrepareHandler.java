/*
 * Prepares person-info documents in the content phase. It first writes the joined full name, then
 * branches on AGREEMENT_TYPE. When that field is empty, the document's INDIVIDUAL_STATUS text is
 * looked up in the individual_status thesaurus, and public-official data is cleared unless the ID
 * is "0" or "3". When it is set, the person is treated as a profit getter: the status is forced to
 * the reference entry with ID PROFIT_GETTER, agreement and registration fields are cleared, and
 * citizenship, ID card type and voucher document type are rewritten to reference values.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Bean
public class PersonInfoContentPrepareHandler {

    private static final String PROFIT_GETTER_FIO = "PROFIT_GETTER_FIO";
    private static final String INDIVIDUAL_STATUS_PROFIT_GETTER_ID = "2";
    /**
     * Removed only in the profit-getter branch, and AGREEMENT_TYPE itself is among them.
     */
    private static final List<String> FIELD_NAMES_FOR_CLEAR = Arrays.asList (
            "PROFIT_GETTER_TYPE",
            "IS_BUSINESSMAN",
            "BUSINESSMAN_PHONES",
            "AGREEMENT_TYPE" ,
            "AGREEMENT_OTHER",
            "AGREEMENT_NUMBER" ,
            "AGREEMENT_DATE",
            "AGREEMENT_END_DATE",
            "REGISTRATION_DATE",
            "REGISTRATION_ISSUER"
        );
    /**
     * Written when CITIZENSHIP equals "БЕЗ ГРАЖДАНСТВА" ignoring case.
     */
    private static final String WITHOUT_CITIZENSHIP = "ЛИЦО БЕЗ ГРАЖДАНСТВА";
    /**
     * Keys are legacy ID card type labels, matched exactly and case-sensitively. Values are IDs
     * looked up in the idcard_type reference to get the current label.
     */
    private static final Map<String, String> OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID = new HashMap<>();
    static {
        OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID.put("Паспорт моряка", "1");
        OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID.put("Общегражданский заграничный паспорт", "2");
        OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID.put("Вид на жительство в другой стране", "8");
        OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID.put("Свидетельство о рассмотрении ходатайства", "11");
    }
    /**
     * Removed only when AGREEMENT_TYPE is empty and the status ID is neither "0" nor "3".
     */
    private static final String[] PUBLIC_OFFICIAL_TEXT_FIELDS = {
            "PUBL_OFFICIAL_POSITION",
            "PUBL_OFFICIAL_EMPLOYER_NAME",
            "PUBL_OFFICIAL_EMPLOYER_ADDRESS"
    };

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument doc,
                               @Inject IReferenceSource refSource) {

        //Создаем фио в одной строке
        String properFio = Stream.of("LAST_NAME", "FIRST_NAME", "PATRONYMIC")
                .map(doc::get)
                .filter(value -> {
                    // Empty parts are dropped so no extra spaces appear. For example, "Ivanov",
                    // "Ivan" and an empty patronymic give "Ivanov Ivan"; three empty parts give
                    // "".
                    if(!ImportUtils.isEmpty(value)) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.joining(" "));
        doc.put(PROFIT_GETTER_FIO, properFio);

        InfReference refIndividualStatus = refSource.getThesaurus("entity/person_info","ref/individual_status");
        String agreementType = doc.get("AGREEMENT_TYPE");
        if(ImportUtils.isEmpty(agreementType)) {
            String indStatus = doc.get("INDIVIDUAL_STATUS");
            // The reference is searched by the displayed VALUE, and only the resulting ID decides
            // what is cleared.
            String indStatusId = refIndividualStatus.findOrEmpty("VALUE", indStatus).get("ID");
            // Both flags are reset to "0" and their text fields removed. An empty ID, "0" or "3"
            // leaves all public-official data untouched.
            if(!ImportUtils.isEmpty(indStatusId) && !"0".equals(indStatusId) && !"3".equals(indStatusId)) {
                //для статусов, отличных от 0 и 3, сбрасываем признаки ДЛ и очищаем его данные
                doc.put("IS_PUBL_OFFICIAL", "0");
                for (String field : PUBLIC_OFFICIAL_TEXT_FIELDS) {
                    doc.remove(field);
                }
                doc.put("IS_PUBL_OFFICIAL_RELATIVE", "0");
                doc.remove("PUBL_OFFICIAL_RELATION_DEGREE");
            }
        } else {
            //если заполнен тип договора с выгодоприобретателем, то идут проверки на выгодоприобретателя
            //ищем тот статус, ID которого указывает на статус выгодоприобретателя
            InfTopic topicIndStatusProfitGetter = refIndividualStatus
                    .findOrEmpty("ID", INDIVIDUAL_STATUS_PROFIT_GETTER_ID);
            // Replaces whatever status the document had with the reference VALUE whose ID is
            // INDIVIDUAL_STATUS_PROFIT_GETTER_ID.
            doc.put("INDIVIDUAL_STATUS", topicIndStatusProfitGetter.get("VALUE"));
            //в случае выгодоприобретателя очищаем все специфичные поля
            doc.put("IS_PUBL_OFFICIAL", "0");
            doc.put("IS_PUBL_OFFICIAL_RELATIVE", "0");
            // AGREEMENT_TYPE, which selected this branch, is removed here, after it has already
            // been read.
            for(String fieldName : FIELD_NAMES_FOR_CLEAR) {
                doc.remove(fieldName);
            }
            if("БЕЗ ГРАЖДАНСТВА".equalsIgnoreCase(doc.get("CITIZENSHIP"))) {
                //если лицо без гражданства, то требуется передать в поле гражданства корректное значение
                doc.put("CITIZENSHIP", WITHOUT_CITIZENSHIP);
            }
            // Only the exact labels in the map are replaced; any other value stays as given. For
            // example, "Паспорт моряка" maps to ID "1", whose VALUE from idcard_type is stored.
            String idCardType = OLD_ID_CARD_TYPE_VALUE_TO_ACTUAL_ID.get(doc.get("IDCARD_TYPE"));
            if(idCardType != null) {
                InfReference refIdcardType = refSource.getThesaurus("entity/idcard_common", "ref/idcard_type");
                doc.put("IDCARD_TYPE", refIdcardType.findOrEmpty("ID", idCardType).get("VALUE"));
            }
            String documentType = doc.get("VOUCHER_DOC_TYPE");
            // The comparison ignores case; only this one document type is replaced, by the VALUE
            // with ID "1" in voucher_doc_type.
            if("Разрешение на временное проживание".equalsIgnoreCase(documentType)) {
                //заменяем тип документа на значение из справочника
                InfReference refVoucherDocType = refSource.getThesaurus("entity/idcard_common","ref/voucher_doc_type");
                doc.put("VOUCHER_DOC_TYPE", refVoucherDocType.findOrEmpty("ID", "1").get("VALUE"));
            }
        }
    }
}
