/*
 * Imports recipient reference records, which are stored as RcptInfo objects. It relies on the base
 * class for preparation, field checks and saving, and adds only its own duplicate lookup and
 * reference creation.
 */
package com.melrinia.sinker.imp.reference;

import serial.CountersException;

import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.thesaurus.RefInformator;

/**
 * Импортёр записей справочника Получатели
 */
public class RecipientImporter extends AbstractBaseReferenceImporter {

    public RecipientImporter(ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        super("recipients", "recipient", session, prepareHelper);
    }

    @Override
    protected boolean isAlreadyExist(TypedContent refContent) throws CountersException {
        String rcptInn = refContent.get("RCPT_INN");
        String rcptName = refContent.get("RCPT_NAME");
        String rcptAccount = refContent.get("RCPT_ACCOUNT");
        String paymentDetails = refContent.get("PAYMENT_DETAILS");
        String chargeKbk = refContent.get("CHARGE_KBK");
        String note = refContent.get("NOTE");
        
        RcptInfo rcptInfo;
        // The DAO lookup takes six values: INN, name, account, payment details, CHARGE_KBK and
        // NOTE. Any non-null RcptInfo it returns marks the record as a duplicate.
        if ((rcptInfo = clientDao.findRcptInfo(rcptInn, rcptName, rcptAccount, paymentDetails, chargeKbk, note)) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected ContentRef createContentRef(TypedContent content) {
        // Builds the RcptInfo reference through the shared informator from the typed content.
        return RefInformator.REF_INFORMATOR.createRef(RcptInfo.class, true, content);
    }

}
