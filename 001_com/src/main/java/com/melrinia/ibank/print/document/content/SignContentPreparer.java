/*
 * Turns the signature history of a document into print fields: a sign type label, up to three
 * numbered signature slots with key validity, single-recipient signer data, and a full signer list
 * when there are more signers than slots. One pass over the signers fills all of these, with a
 * counter tracking how many qualifying signatures have been seen. Afterwards the third-slot flag
 * decides whether the list and its title are added.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> data) {
        InfHistory history = document.getHistory();
        List<InfHistoryRecord> signers = history.getSigners();
        // With no signers, none of the sign fields are written.
        if (!signers.isEmpty()) {
            List<Map<String, Object>> signersList = new ArrayList<Map<String, Object>>();
            boolean firstSign = false; // тип подписи уже определён
            int i = 1;
            // One formatter serves the whole loop, and its timestamps feed only the full signer
            // list.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            for (InfHistoryRecord signer : signers) {
                int actionCode = signer.getActionCode();
                // тип подписи как строка
                if (!firstSign && actionCode != 31 && actionCode != 19) {
                    data.put("SIGN_TYPE", signer.getActionTypeWithSignName());
                    firstSign = true;
                }

                // данные ключа
                String key = signer.getKeyId();
                String subjectName = Util.defaultString(signer.getSubjectName());
                // A record counts as a signature only with action code 1 or 47, a key and a
                // subject that is not a bank employee; every other record, bank employees
                // included, goes to the else branch.
                if ((1 == actionCode || 47 == actionCode)
                        && key != null && !service.isBankEmployer(signer.getSubjectType())) {
                    data.put("TYPE", "EDS");

                    // Only the first three signatures fill numbered slots, but each one still goes
                    // into signersList below.
                    if (i <= 3) {
                        data.put("SIGNER_NAME_" + i, subjectName);
                        data.put("GROUP_" + i, subjectName); // ФИО подписанта
                        data.put("KEY_" + i, key);
                        // The key id must parse as a long or this throws NumberFormatException;
                        // the validity fields stay unset when no key info is found.
                        KeyInfo k = service.getKeyInfo(Long.parseLong(key), signer.getSubjectType());
                        if (k != null) {
                            data.put("VALIDITY_FROM_" + i, TimeFormater.format(k.getBeginDate()));
                            data.put("VALIDITY_TO_" + i, TimeFormater.format(k.getEndDate()));
                        }
                    }
                    // Incremented for every signature, even past three, so the slots follow
                    // signature order.
                    i = i + 1; //ConfirmGroup num

                    //подписанты для вывода всех подписантов документа
                    Map<String, Object> signerMap = new HashMap<String, Object>();
                    signerMap.put("SIGNER_NAME", subjectName);
                    signerMap.put("POSITION", signer.getSubjectPosition());
                    signerMap.put("TIMESTAMP", timeFormat.format(signer.getActionTime()));
                    signerMap.put("KEY_ID", key);
                    signersList.add(signerMap);
                } else { // не подписи
                    // Each non-signature record overwrites SIGNER_NAME and KEY, so on
                    // single-recipient documents the last such record wins. Its validity uses the
                    // _1 keys shared with the first signature slot, so list order decides which
                    // value remains.
                    if (document.getMeta().isSingleRecipient()) {
                        data.put("SIGNER_NAME", subjectName);
                        if (key != null) {
                            data.put("KEY", key);
                            // срок действия сертификата ключа
                            if (service.isBankEmployer(signer.getSubjectType())) {
                                KeyInfo keyInfo = service.getKeyInfo(Long.parseLong(key), signer.getSubjectType());
                                if (keyInfo != null) {
                                    data.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
                                    data.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
                                }
                            }
                        } else {
                            // Without a key the fields are set to empty strings rather than left
                            // out, which clears values from earlier records.
                            data.put("KEY", "");
                            // срок действия сертификата ключа
                            data.put("VALIDITY_FROM_1", "");
                            data.put("VALIDITY_TO_1", "");
                        }
                    }
                }
            }

            boolean bPrintThirdSign = service.isPrintThirdSignNeeded(document);

            data.put("PRINT_THIRD_SIGN", bPrintThirdSign);

            // The list appears only when signers exceed the printed slots: with the third slot
            // off, three signatures are enough, and with it on, four are needed.
            if (signersList.size() > (bPrintThirdSign? 3 :2) ) {
                data.put("SIGNERS_LIST", signersList);
                data.put("SIGNERS_TITLE", getTitle(document));
            }
        }
    }

    /**
     * Builds the signer list heading from the document type. Bargain passports use their contract
     * number field and inquiries add only a date. Every other type adds number and date when the
     * metadata maps them and they are not empty, e.g. "документ N 15 от D" for number 15 and date
     * D.
     */
    private String getTitle(InfExportDocument document) {
        String docType = document.getType();
        if ("doc/bargain_passport_credit".equals(docType)) {
            return "паспорт сделки. Кредитный договор N " + document.get("CONTRACT_NUM");
        } else if ("doc/bargain_passport_contract".equals(docType)) {
            return "паспорт сделки. Контракт N " + document.get("NUM_CONTRACT");
        } else if ("doc/inquiry".equals(docType) || "doc/inquiry_voucher_docs".equals(docType)) {
            StringBuilder title = new StringBuilder("документ");
            InfDocumentMeta documentMeta = document.getMeta();
            if (documentMeta.hasFieldNameByMeta("DATE")) {
                String date = document.getValueByName(documentMeta.getFieldNameByMeta("DATE"));
                if (!Util.isEmpty(date)) {
                    title.append(" от ").append(date);
                }
            }
            return title.toString();
        } else {
            StringBuilder title = new StringBuilder("документ");
            InfDocumentMeta documentMeta = document.getMeta();
            if (documentMeta.hasFieldNameByMeta("NUMBER")) {
                String number = document.getValueByName(documentMeta.getFieldNameByMeta("NUMBER"));
                if (!Util.isEmpty(number)) {
                    title.append(" N ").append(number);
                }
            }
            if (documentMeta.hasFieldNameByMeta("DATE")) {
                String date = document.getValueByName(documentMeta.getFieldNameByMeta("DATE"));
                if (!Util.isEmpty(date)) {
                    title.append(" от ").append(date);
                }
            }
            return title.toString();
        }
    }
}
