/*
 * Imports beneficiary reference records, which are stored as BenInfo objects. At session start it
 * reads the "documents.cyrillic_enable" client property. When that property is off, the listed
 * bank, recipient and payment fields are checked for characters unsupported by SWIFT before the
 * base formatter check runs. A record counts as a duplicate when the DAO finds a BenInfo by bank
 * name, recipient name, account and country.
 */
package com.melrinia.sinker.imp.reference;

import serial.CountersException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.util.Utils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Импортер записей справочника получатели
 */
public class BeneficiarImporter extends AbstractBaseReferenceImporter {

    /**
     * Fields that may hold only SWIFT-supported characters while Cyrillic is disabled.
     */
    private static final Set<String> CYRILLIC_SENSITIVE_FIELD_NAMES = new HashSet<>(Arrays.asList(
            "INTERMED_BNK_NAME", 
            "INTERMED_BNK_BIC", 
            "INTERMED_BNK_COUNTRY_CODE", 
            "INTERMED_BNK_COUNTRY", 
            "INTERMED_BNK_CITY", 
            "INTERMED_BNK_ADDR", 
            "RCPT_BNK_NAME", 
            "RCPT_BNK_ACCOUNT", 
            "RCPT_BNK_BIC", 
            "RCPT_BNK_COUNTRY_CODE", 
            "RCPT_BNK_COUNTRY", 
            "RCPT_BNK_CITY", 
            "RCPT_BNK_ADDR", 
            "RCPT_NAME",
            "RCPT_ACCOUNT", 
            "RCPT_COUNTRY_CODE", 
            "RCPT_COUNTRY", 
            "RCPT_CITY", 
            "RCPT_ADDR", 
            "PAYMENT_DETAILS"));
    /**
     * Set in importSessionBegin; until that call it stays false, so the SWIFT character check
     * applies.
     */
    private boolean isCyrillicEnable;

    public BeneficiarImporter(ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        super("beneficiaries", "beneficiar", session, prepareHelper);
    }

    @Override
    public void importSessionBegin() {
        try {
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
            // different value keeps the restriction on.
            isCyrillicEnable = Boolean.valueOf(clientDao.getClientProperty("documents.cyrillic_enable"));
        } catch (CountersException e) {
            // A failed property read aborts the session with a core exception instead of producing
            // a per-document error.
            throw new ImportCoreException("Ошибка при получении системного свойства", e);
        }
    }

    @Override
    protected boolean isAlreadyExist(TypedContent refContent) throws CountersException {
        String rcptBankName = refContent.get("RCPT_BNK_NAME");
        String rcptName = refContent.get("RCPT_NAME");
        String rcptAccount = refContent.get("RCPT_ACCOUNT");
        String rcptCountry = refContent.get("RCPT_COUNTRY");
        BenInfo benInfo;
        // Only these four fields are passed to the lookup; any non-null BenInfo found marks the
        // record as a duplicate.
        if ((benInfo = clientDao.findBenInfo(rcptBankName, rcptName, rcptAccount, rcptCountry))
                != null) {
            return true;
        }
        return false;
    }

    @Override
    protected ContentRef createContentRef(TypedContent content) {
        // Builds the BenInfo reference through the shared informator from the typed content.
        return RefInformator.REF_INFORMATOR.createRef(BenInfo.class, true, content);
    }

    @Override
    protected void checkField(ContentField field, String value, String fieldDescription) {
        // The character check runs before the base check, so an unsupported character is reported
        // ahead of format errors. For example, a Cyrillic letter in RCPT_NAME with Cyrillic
        // disabled gives the "Latin letters" message naming that character and the field
        // description.
        if (!isCyrillicEnable && CYRILLIC_SENSITIVE_FIELD_NAMES.contains(field.getName())) {
            String invalidCharacter = Utils.findUnsupportedSwiftChars(value);
            if (invalidCharacter != null) {
                throw new ImportException(
                        MessageFormat.format(
                                "Недопустимый символ ''{0}'' в значении ''{1}''. "
                                + "Значение должно быть заполнено латинскими буквами.",
                                invalidCharacter, fieldDescription));
            }
        }
        super.checkField(field, value, fieldDescription);
    }

}
