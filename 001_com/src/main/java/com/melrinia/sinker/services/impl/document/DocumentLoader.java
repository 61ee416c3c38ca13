/*
 * Builds the full view of one stored document. It finds the document in the user storage, converts
 * its content to a map, and copies header attributes into a DocumentResponse. It adds sign counts
 * and the signer history, type-specific extras, payee bank details and attachment descriptors. The
 * history attribute feeds both the last state time and the signer list. The bank storage is used
 * only to resolve the payee BIC.
 */
package com.melrinia.sinker.services.impl.document;

import serial.CountersException;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignNumHelper;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.export.notification_statistic.ChannelType;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DocumentLoader {

    /**
     * If any signer record of a doc/payment document carries one of these action types, the
     * document is marked as confirmed.
     */
    private static final List<ActionType> CONFIRM_ACTION_TYPES = Arrays.asList(
            ActionType.OTP_CONFIRM, ActionType.MAC_CONFIRM,
            ActionType.AGSES_CONFIRM, ActionType.SMS_CONFIRM,
            ActionType.VSK_CONFIRM);

    public DocumentResponse prepareDocumentResponse(IJeevesDao bankDao, IJeevesDao userDao,
                                                    String docType, String docId) throws Exception  {

        DocumentResponse  response = new DocumentResponse();

        PersistentDocument document = userDao.findDocument(docId);

        Map<String, Object> docMap = ContentConverter.toObjectMap(document);

        String historyAttr = document.getAttribule("H");

        response.setId(docId);
        response.setExtId(document.getExternalID());
        response.setStatus(Integer.toString(document.getStatus()));
        response.setType(docType);
        response.setVersion(document.version);
        response.setOwnerId(String.valueOf(document.getOwnerId()));
        response.setComment(document.getAttribule("C"));
        response.setClientComment(document.getAttribule("CC"));
        response.setStatusDesc(document.getAttribule("M"));
        response.setObserveAddresses(parseObservers(document.getAttribule("OA")));
        response.setStateTime(getLastStateTime(historyAttr));

        // A flag of "0" means unread and "1" means read. Any other value, or no flag, leaves the
        // unread field unset.
        String flag = document.getAttribule("R");
        if ("0".equals(flag)|| "1".equals(flag) ) {
            response.setUnread("0".equals(flag));
        }

        if (!"doc/channels_settings".equals(document.getType()) && !document.getType().startsWith("doc/delivery_")) {
            // Each set bit in the sign groups counts as one signature, so groups 0b1011 give 3.
            int signsCount = Integer.bitCount(document.getSignGroups());
            response.setSignsCount(signsCount);

            int requiredSigns = signsCount;
            Status vStatus = Status.valueOf(document.getStatus());

            // The required count is recomputed only while the document awaits signing or in
            // DELETED_LOCAL. In all other statuses it equals the current count. A result of -1 is
            // reported as "?".
            if (vStatus == Status.ON_SIGN || vStatus == Status.ON_SIGN_LOCAL || vStatus == Status.DELETED_LOCAL) {
                try {
                    requiredSigns = SignNumHelper.getSignNumForDocument(userDao, document);
                } catch (CountersException e) {
                    Handler.writeLog(new StringBuilder("DocumentLoader: ").append(Messages.get("CanNotLoadDocument")).toString(), e);
                    throw new SinkerException(4, Messages.get("CanNotLoadDocument"), e);
                }
            }
            response.setRequiredSignsCount(requiredSigns == -1 ? "?" : Integer.toString(requiredSigns));
            InfHistory hr = HistoryParser.parseHistory(historyAttr);

            // подтверждение информации об операции кодом
            boolean confirmed = false;
            if ("doc/payment".equals(docType)  ) {
                for (InfHistoryRecord record : hr.getSigners()) {
                    if (CONFIRM_ACTION_TYPES.contains(ActionType.valueOf(record.getActionCode()))) {
                        confirmed = true;
                        break;
                    }
                }
            }
            response.setConfirmed(confirmed);

            boolean hasBankSign = false;
            List <DocumentSignRecordResponse> list = new    ArrayList<DocumentSignRecordResponse>();
            // Records are listed up to and including the first one with subject type 2 and action
            // SIGN. That record sets hasBankSign, and any records after it are left out.
            for (InfHistoryRecord record : hr.getSigners()) {
                DocumentSignRecordResponse signRecordResponse = new DocumentSignRecordResponse(record);

                list.add(signRecordResponse);
                String subjTyp = Integer.toString(record.getSubjectType());
                if ("2".equals(subjTyp) &&
                        ActionType.SIGN == ActionType.valueOf(record.getActionCode())) {
                    hasBankSign = true;
                    break;
                }
            }
            if (!list.isEmpty()) {
                response.setSigners(list);
            }
            response.setHasBankSign(hasBankSign);

        }

        // для отзыва платежа находим внутренний идентификатор отзываемого документа
        if ("doc/recall".equals(docType)) {
            // The referenced payment's external id is resolved to its oid and added as
            // RECALL_DOC_INT_ID. If no payment is found, the key is not added.
            if ("doc/payment".equals(docMap.get("RECALL_DOC_TYPE"))) {
                PersistentDocument payment = userDao.loadExistDocumentByExtId((String)docMap.get("RECALL_DOC_ID"));

                if (payment != null) {
                    docMap.put("RECALL_DOC_INT_ID",String.valueOf(payment.oid));
                }
            }
        } else if ("doc/letter".equals(docType)) {
            String rcpt = document.getAttribule("RCPT");
            // Without an RCPT attribute, the recipient falls back to the client name. If that
            // lookup fails, the recipient stays unset.
            if (rcpt == null) {

                try {
                    response.setRecipient(userDao.getClientName());
                } catch (CountersException e) {
                    e.printStackTrace();
                }
            }
            else {
                response.setRecipient(rcpt);
            }
        }

        if (document.isWaitCommit()){
            response.setWaitCommit(true);
        }

        String payeeBicAttr = document.getAttribule("BID");

        if (payeeBicAttr != null && payeeBicAttr.length() != 0) {
            iBankBIC info = bankDao.findBankBic(payeeBicAttr);

            // The payee details are set only when the BIC lookup returns a non-empty BIC.
            if (info != null && info.bic != null && info.bic.length() != 0) {
                RussianSWIFTInfo swift = bankDao.loadRussianSwiftInfo(info.bic);
                response.setBankBic(info.bic);
                response.setBankName(swift.name);
                response.setBankAccount(swift.account);
            }
        }

        List<com.melrinia.sinker.services.impl.document.Attachment> attachments = new ArrayList<com.melrinia.sinker.services.impl.document.Attachment>();
        String attachmentsAttr = document.getAttribule("A");
        List<Content>  attachmentList;

        // When the attachment attribute is absent or empty, the list stays empty, so no
        // attachments are set on the response.
        if ((attachmentsAttr == null || attachmentsAttr.length() <= 0 )){
            attachmentList = new ArrayList<>();
        } else {
            attachmentList = ContentConverter.toContentList(attachmentsAttr);
        }

        for (Content attachmentMap : attachmentList) {
            // Each attachment is loaded by its ID only to read its type; name and size come from
            // the attribute. The SIZE value must be numeric.
            Object loaded = userDao.load(Long.valueOf(attachmentMap.get("ID")).longValue());
            com.melrinia.sinker.core.Attachment attachment = (com.melrinia.sinker.core.Attachment)loaded;

            com.melrinia.sinker.services.impl.document.Attachment att =
                    new com.melrinia.sinker.services.impl.document.Attachment(attachmentMap.get("ID"),
                            attachmentMap.get("NAME"), Integer.valueOf(attachmentMap.get("SIZE")),
                            attachment.getType());

            attachments.add(att);
        }
        if (!attachments.isEmpty()) {
            response.setAttachments(attachments);
        }

        // Null content values are turned into empty strings before the map is handed to the
        // response.
        OfflineUtils.setNullToEmptyString(docMap);
        response.setContent(docMap);


        return response;

    }

    /**
     * Reads the second tab-separated token of the last history line and returns the text after its
     * first '=', trimmed. For example, "a\tk=V\tz" gives "V". Null input, fewer than two tokens or
     * no '=' gives "".
     */
    private String getLastStateTime(String historyAttr) {
        if ( historyAttr == null )
            return "";

        int idx = historyAttr.lastIndexOf('\n');
        if(idx != -1)  historyAttr = historyAttr.substring(idx + 1);

        StringTokenizer st = new StringTokenizer(historyAttr, "\t");
        if (st.countTokens() < 2)
            return "";

        st.nextToken();

        String dateToken = st.nextToken();
        int idx2 = dateToken.indexOf("=");

        if (idx2 != -1) {
            dateToken = dateToken.substring(idx2 + 1).trim();
            return dateToken;
        }else
            return "";

    }

    /**
     * Expects an even number of lines. Characters from index 13 of each first line form the
     * channel type code, and characters from index 8 of each second line form the address.
     */
    private List<ObserveAddress> parseObservers(String encoded) {
        List<ObserveAddress> addresses = new ArrayList<ObserveAddress>();

        if (StringUtils.isEmpty(encoded)) {
            return addresses;
        }

        StringTokenizer stringTokenizer = new StringTokenizer(encoded, "\n");

        // строки идут парами: тип канала и адрес, значения начинаются с фиксированных позиций
        while (stringTokenizer.hasMoreElements()) {
            String listener = stringTokenizer.nextToken();

            ChannelType channelType = ChannelType.getValueOf(Integer.valueOf(listener.substring(13)));

            String address = stringTokenizer.nextToken().substring(8);

            ObserveAddress observeAddress = new ObserveAddress();
            observeAddress.setType(channelType.name());
            observeAddress.setAddress(address);

            addresses.add(observeAddress);

        }

        return addresses;
    }
}
