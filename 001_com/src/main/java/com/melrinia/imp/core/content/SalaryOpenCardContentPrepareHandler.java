/*
 * Prepares a salary card-opening import document in two phases. adaptContent strips spaces and
 * hyphens from SNILS. prepareContent resolves the card type and currency against the
 * salary_card_types reference, blanks notification channels the client has not enabled, rewrites
 * _1C-specific fields, builds the embossing name and runs the injected correctors. Every step
 * reads and writes the same ImportDocument in place, so each one sees the values left by earlier
 * steps. When a requested card type is not found and the check_field_save property is "true",
 * prepareContent marks the result as ERROR and returns at once, skipping all later steps.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Bean
public class SalaryOpenCardContentPrepareHandler {
    private static final String CARD_TYPE_FIELD = "CARD_TYPE";
    private static final String CARD_CURRENCY_FIELD = "CARD_CURRENCY";
    private static final String CARD_TYPE_ID_FIELD = "CARD_TYPE_ID";
    private static final String MOBILE_INFO_FIELD = "MOBILE_INFO";
    private static final String EMAIL_INFO_FIELD = "EMAIL_INFO";
    private static final String WEB_INFO_FIELD = "WEB_INFO";
    private static final String CLIENT_NAME_FIELD = "CLIENT_NAME";
    private static final String CLIENT_INN_FIELD = "CLIENT_INN";
    private static final String CLIENT_BANK_NAME_FIELD = "CLIENT_BANK_NAME";
    private static final String COMISSION_TYPE_FIELD = "COMISSION_TYPE";
    private static final String BIC_FIELD = "BIC";
    private static final String IDCARD_TYPE_FIELD = "IDCARD_TYPE";
    private static final String IDCARD_OTHER_FIELD = "IDCARD_OTHER";
    private static final String IDCARD_SERIAL_FIELD = "IDCARD_SERIAL";
    private static final String IDCARD_NUMBER_FIELD = "IDCARD_NUMBER";
    private static final String FIRST_NAME_LATIN_FIELD = "FIRST_NAME_LATIN";
    private static final String LAST_NAME_LATIN_FIELD = "LAST_NAME_LATIN";
    private static final String FIRST_NAME_FIELD = "FIRST_NAME";
    private static final String LAST_NAME_FIELD = "LAST_NAME";
    private static final String SNILS = "SNILS";
    private static final String CITIZENSHIP = "CITIZENSHIP";
    /**
     * Client property giving the maximum length of the embossed holder name; fillEmbossingName
     * parses it as an int and cuts the name to it.
     */
    private static final String EMBOSSING_HOLDER_NAME_PROP = "documents.card.embossing_holder_name.length";

    /**
     * Keys are lowercase document-type names, so prepare1CContent lowercases IDCARD_TYPE before
     * the lookup. Several spellings share one code: both "паспорт гражданина рф" and "паспорт
     * гражданина россии" give "1". The codes are later resolved to display values through the
     * idcard_type thesaurus.
     */
    private static final Map<String, String> ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID;

    static {
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID = new HashMap<String, String>();
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("паспорт гражданина россии", "1");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("паспорт гражданина рф", "1");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("паспорт гражданина российской федерации", "1");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("загранпаспорт гражданина российской федерации", "2");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("загранпаспорт гражданина рф", "2");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("удостоверение личности военнослужащего российской федерации", "3");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("военный билет", "4");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("временное удостоверение личности гражданина рф", "6");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("временное удостоверение личности гражданина российской федерации", "6");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("паспорт иностранного гражданина", "7");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("вид на жительство", "8");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("вид на жительство в российской федерации", "8");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("разрешение на временное проживание в российской федерации", "9");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("удостоверение беженца", "10");
        ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.put("свидетельство о рассмотрении ходатайства о признании лица беженцем на территории российской федерации по существу", "11");
    }

    /**
     * Both listed fields are rewritten by this handler: CARD_TYPE_ID may be removed or replaced,
     * and IDCARD_TYPE may be replaced by a thesaurus value or "Другой".
     */
    @Fields(FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS)
    public static final List<String> EXCLUDE_LIST = Arrays.asList("CARD_TYPE_ID", "IDCARD_TYPE");

    /**
     * Removes every whitespace character and hyphen, so "123-456-789 01" becomes "12345678901"; a
     * document without SNILS is left unchanged.
     */
    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument document) {
        String snils = document.get(SNILS);
        if (snils != null) {
            document.put(SNILS, snils.replaceAll("[\\s-]", ""));
        }
    }

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportSession session,
        @Inject ImportDocument document,
        @Inject ImportResult result,
        @Inject IClientSource clientSource,
        @Inject IDocumentSource documentSource,
        @Inject IReferenceSource referenceSource,
        @Inject IBankSource bankSource,
        @Inject SalaryAddressCorrector addressCorrector,
        @Inject SalaryCountryCorrector countryCorrector,
        @Inject SalaryMigratoryVoucherCorrector migratoryVoucherCorrector,
            @Inject SalaryDepartmentCorrector departmentCorrector) {

        ImportFormat importFormat = session.getImportFormat();
        String cardTypeId = document.get(CARD_TYPE_ID_FIELD);

        // For _1C imports that carry an id, the card type is looked up by id. An unknown id is
        // removed and cardTypeId is nulled, so the next block falls back to matching by type and
        // currency. A known id copies CARD_TYPE and CURRENCY from the reference row.
        if (importFormat == ImportFormat._1C && !ImportUtils.isEmpty(cardTypeId)) {
            InfTopic referenceTopic = referenceSource.getReferenceTopic("salary_card_types", new InfFilter(
                    "ID", cardTypeId));
            if (referenceTopic.isEmpty()) {
                document.remove(CARD_TYPE_ID_FIELD);
                cardTypeId = null;
            } else {
                document.put(CARD_TYPE_FIELD, referenceTopic.get(CARD_TYPE_FIELD));
                document.put(CARD_CURRENCY_FIELD, referenceTopic.get("CURRENCY"));
            }
        }

        // Runs for every non-_1C format and for _1C documents whose id was empty or unknown. The
        // currency is normalized by getCorrectCurrency; for _1C, a result of RUR becomes RUB and
        // an empty currency defaults to RUB.
        if (importFormat != ImportFormat._1C || ImportUtils.isEmpty(cardTypeId)) {
            String currency = document.get(CARD_CURRENCY_FIELD);
            if (!ImportUtils.isEmpty(currency)) {
                currency = getCorrectCurrency(currency, referenceSource);
                if (importFormat == ImportFormat._1C && "RUR".equalsIgnoreCase(currency)) {
                    currency = "RUB"; // Из 1С в ИБанк передаётся RUB
                }
            } else if (importFormat == ImportFormat._1C) {
                currency = "RUB";
            }

            String cardType = document.get(CARD_TYPE_FIELD);

            // The lookup needs both type and currency. A hit writes the id, the reference's own
            // card_type spelling and the normalized currency. A miss is an error only when the
            // property is exactly "true"; otherwise the document keeps its values and processing
            // continues.
            if (!ImportUtils.isEmpty(cardType) && !ImportUtils.isEmpty(currency)) {
                InfTopic topic = referenceSource.getReference("salary_card_types").find(new InfFilter(CARD_TYPE_FIELD, cardType).set("CURRENCY", currency));
                if (topic != null) {
                    document.put(CARD_TYPE_ID_FIELD, topic.get("id"));
                    document.put(CARD_TYPE_FIELD, topic.get("card_type"));
                    document.put(CARD_CURRENCY_FIELD, currency);
                } else if ("true".equals(clientSource.getClientProperty("documents.salary_open_card.check_field_save"))) {
                    result.setState(ImportResultState.ERROR);
                    result.setMessage(MessageFormat.format(
                            "Открытие карты {0} недоступно в рамках Вашего зарплатного проекта", cardType));
                    return;
                }
            }
        }

        // Matching is by substring, so a property of "sms,web" keeps MOBILE_INFO and WEB_INFO and
        // clears EMAIL_INFO. An empty value contains no channel name and clears all three fields.
        String infoChannels = ImportUtils.trimToEmpty(clientSource.getClientProperty("documents.salary_open_card.info_channels"));
        if (!infoChannels.contains("sms")) {
            document.put(MOBILE_INFO_FIELD, "");
        }
        if (!infoChannels.contains("email")) {
            document.put(EMAIL_INFO_FIELD, "");
        }
        if (!infoChannels.contains("web")) {
            document.put(WEB_INFO_FIELD, "");
        }
        
        addressCorrector.apply("REG", "REG_CODE");
        addressCorrector.apply("FACT", "FACT_CODE");
        addressCorrector.apply("ADDRESS_INFO_MAIL", "ADDRESS_INFO_MAIL_CODE");

        if (ImportFormat._1C == importFormat) {
            prepare1CContent(document, clientSource, referenceSource, bankSource);
        }

        // Runs for every format that reaches this point; the result is an uppercase,
        // length-limited LAST_NAME_LATIN.
        fillEmbossingName(document, clientSource, documentSource);

        // CITIZENSHIP is filled only when it is empty. The IDCARD_TYPE value, which
        // prepare1CContent may already have replaced with its thesaurus VALUE, is mapped back to
        // its ID, and only ID "1" sets РОССИЯ.
        if (ImportUtils.isEmpty(document.get(CITIZENSHIP))) {
            if ("1".equals(referenceSource.findTopicFromThesaurus("entity/idcard_common", "ref/idcard_type",
                                  "ID", "VALUE", document.get(IDCARD_TYPE_FIELD)))) {
                document.put(CITIZENSHIP, "РОССИЯ");
            }
        }

        // Runs after the citizenship default, so the country corrector sees the filled value.
        countryCorrector.apply("CITIZENSHIP_COUNTRY_CODE", CITIZENSHIP);
        migratoryVoucherCorrector.apply();
        departmentCorrector.apply();
    }

    /**
     * Fills the client name and INN, replaces BIC with the resolved CLIENT_BANK_NAME, and sets
     * COMISSION_TYPE to "0" only when the enable property is "true".
     */
    private void prepare1CContent(ImportDocument document,
                                  IClientSource clientSource,
                                  IReferenceSource referenceSource,
                                  IBankSource bankSource) {
        document.put(CLIENT_NAME_FIELD, clientSource.getClientName());
        document.put(CLIENT_INN_FIELD, clientSource.getClientField(ClientFieldKey.INN));

        document.put(CLIENT_BANK_NAME_FIELD, getBankName(document.get(BIC_FIELD), clientSource, bankSource));
        document.remove(BIC_FIELD);
        if ("true".equals(clientSource.getClientProperty("documents.salary_open_card.comission_type_enable"))) {
            document.put(COMISSION_TYPE_FIELD, "0");
        }

        String idCardType = document.get(IDCARD_TYPE_FIELD);

        if (!ImportUtils.isEmpty(idCardType)) {
            // Lookup is case-insensitive through lowercasing. An unlisted name is kept verbatim in
            // IDCARD_OTHER with type "Другой"; a listed one is replaced by the thesaurus VALUE for
            // its code.
            String idCardTypeCode = ID_CARD_TYPE_1C_VALUE_TO_IBANK_ID.get(idCardType.toLowerCase());

            if (ImportUtils.isEmpty(idCardTypeCode)) {
                document.put(IDCARD_TYPE_FIELD, "Другой");
                document.put(IDCARD_OTHER_FIELD, idCardType);
            } else {
                document.put(IDCARD_TYPE_FIELD, referenceSource.findTopicFromThesaurus(
                        "entity/idcard_common", "ref/idcard_type", "VALUE", "ID", idCardTypeCode));
                String idCardNumber;
                // For code "1" with no serial and a number exactly 10 characters long, the first
                // four characters become the serial: "4509123456" gives serial "4509" and number
                // "123456". The assignment inside the condition runs only after the serial check
                // passes.
                if ("1".equals(idCardTypeCode) && ImportUtils.isEmpty(document.get(IDCARD_SERIAL_FIELD))
                        && !ImportUtils.isEmpty(idCardNumber = document.get(IDCARD_NUMBER_FIELD))
                        && idCardNumber.length() == 10) {
                    document.put(IDCARD_SERIAL_FIELD, idCardNumber.substring(0, 4));
                    document.put(IDCARD_NUMBER_FIELD, idCardNumber.substring(4));
                }
            }
        }
        
        // Адрес для корреспонденции
        if (document.containsKey("ADDRESS_INFO_MAIL_COUNTRY_CODE")) {
            if ("free".equals(clientSource.getClientProperty("documents.salary.postal_address.format"))) {
                document.put("ADDRESS_INFO_MAIL_OTHER", makeAddressString("ADDRESS_INFO_MAIL_", document));
                removeStructuredAddressInfoMailFields(document);
            }
            document.put("ADDRESS_INFO_MAIL", referenceSource.findTopicFromThesaurus("entity/salary_open_card", "ref/address_info_mail_ref",
                "VALUE", "ID", "2"));
        }
        
    }
    
    /**
     * Covers every ADDRESS_PARTS key plus COUNTRY_CODE and CODE, so no structured mail field
     * survives the free-format conversion.
     */
    private static final String[] ADDRESS_SUFFIX_FIELD_NAMES = {"COUNTRY", "COUNTRY_CODE", "CODE", "POSTAL_INDEX", 
        "REGION", "DISTRICT", "CITY", "SETTLEMENT", "STREET", "HOUSE_NUM", "BUILDING", "FLAT_NUM"};
    
    private void removeStructuredAddressInfoMailFields(ImportDocument document) {
        for (String suffix: ADDRESS_SUFFIX_FIELD_NAMES) {
            document.remove("ADDRESS_INFO_MAIL_" + suffix);
        }
    }
     
    /**
     * Insertion order fixes the order of parts in the address string; a non-null value is a label
     * placed before that part.
     */
    private static final Map<String, String> ADDRESS_PARTS = new LinkedHashMap<String, String>();
    
    static {
        ADDRESS_PARTS.put("POSTAL_INDEX", null);
        ADDRESS_PARTS.put("COUNTRY", null);
        ADDRESS_PARTS.put("REGION", null);
        ADDRESS_PARTS.put("DISTRICT", null);
        ADDRESS_PARTS.put("CITY", null);
        ADDRESS_PARTS.put("SETTLEMENT", null);
        ADDRESS_PARTS.put("STREET", null);
        ADDRESS_PARTS.put("HOUSE_NUM", "д.");
        ADDRESS_PARTS.put("BUILDING", "корп./стр.");
        ADDRESS_PARTS.put("FLAT_NUM", "кв.");
    }
    
    /**
     * Skips parts whose field is null, while empty strings are still added, and joins the rest
     * with ", ". For example, POSTAL_INDEX "101000", CITY "Москва" and HOUSE_NUM "5" give "101000,
     * Москва, д. 5".
     */
    private String makeAddressString(String prefix, ImportDocument document) {
        List<String> parts = new ArrayList<String>();
        for (Map.Entry<String, String> entry: ADDRESS_PARTS.entrySet()) {
            String value;
            if ((value = document.get(prefix + entry.getKey())) != null) {
                parts.add(entry.getValue() == null ? value : entry.getValue() + " " + value);
            }
        }
        return ImportUtils.join(parts, ", ");
    }

    /**
     * Latin fields take precedence; when one is absent, the Cyrillic name is used instead, and
     * either value goes through ICAO 9303 transliteration. The names are joined, uppercased and
     * cut to the configured length, so IVAN and PETROV with a length of 10 give "IVAN PETRO". The
     * result goes into LAST_NAME_LATIN and FIRST_NAME_LATIN is removed.
     */
    private void fillEmbossingName(ImportDocument document,
                                   IClientSource clientSource,
                                   IDocumentSource documentSource) {
        String firstName = transliterateValue(FIRST_NAME_LATIN_FIELD, FIRST_NAME_FIELD, document, documentSource);
        String lastName = transliterateValue(LAST_NAME_LATIN_FIELD, LAST_NAME_FIELD, document, documentSource);
        String newLastName = getNameForEmbossingField(firstName, lastName).toUpperCase();

        int maxLength = Integer.parseInt(clientSource.getClientProperty(EMBOSSING_HOLDER_NAME_PROP));
        if (newLastName.length() > maxLength) {
            newLastName = newLastName.substring(0, maxLength);
        }

        document.put(LAST_NAME_LATIN_FIELD, newLastName);
        document.remove(FIRST_NAME_LATIN_FIELD);
    }

    /**
     * An empty part adds no separator, so ("", "PETROV") gives "PETROV" with no leading space.
     */
    private String getNameForEmbossingField(String firstName, String lastName) {
        if (firstName.isEmpty() && lastName.isEmpty()) {
            return "";
        } else if (firstName.isEmpty() || lastName.isEmpty()) {
            return firstName.isEmpty() ? lastName : firstName;
        } else {
            return firstName + " " + lastName;
        }
    }

    private String transliterateValue(String latinField, String nameField, ImportDocument document, IDocumentSource documentSource) {
        return documentSource.transliterateByIcao9303(document.get(latinField, document.get(nameField, "")));
    }

    private String getBankName(String bic,
                               IClientSource clientSource,
                               IBankSource bankSource) {
        // When the BIC yields no name, falls back to the bank of the client's BRANCH_ID.
        String bankName = bankSource.getBankName(bic);
        return ImportUtils.isEmpty(bankName)
            ? bankSource.getRuBank(clientSource.getClientField(ClientFieldKey.BRANCH_ID)).getName() : bankName;
    }

    /**
     * Uppercases first. A value that isIsoCode rejects is replaced by the currency field of the
     * currency reference row whose CODE_CURRENCY matches it.
     */
    private String getCorrectCurrency(String currency, IReferenceSource referenceSource) {
        currency = currency.toUpperCase();
        if (!ImportUtils.isIsoCode(currency)) {
            currency = referenceSource.getReferenceTopicField("currency", "CODE_CURRENCY", currency, "currency");
        }
        return currency;
    }
}
