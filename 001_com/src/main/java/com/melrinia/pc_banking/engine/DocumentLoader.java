package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignNumHelper;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.sinker.web.protocol.SimpleResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Read-only handler that returns one stored document, found by its IDL, as a flat map of its
 * fields plus derived signing, history, bank and attachment values.
 */
public class DocumentLoader implements RequestHandler {
  
    private final static List<ActionType> CONFIRM_ACTION_TYPES = Arrays.asList(ActionType.OTP_CONFIRM,
            ActionType.MAC_CONFIRM, ActionType.AGSES_CONFIRM, ActionType.SMS_CONFIRM, ActionType.VSK_CONFIRM);
    
    /**
     * Creates a new instance of DocumentLoader
     */
    public DocumentLoader() {
    }
    
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Parameter checks run before any lookup, so a missing Content-Type or IDL, or an unknown
     * document type, fails with code 4 before the DAO is touched.
     */
    @Override
    @SuppressWarnings({"EqualsBetweenInconvertibleTypes"})
    public Response invoke(Request r_param) throws SinkerException {
        RequestParam param = r_param.param;
        IJeevesDao jeevesDao = (IJeevesDao) param.get("$client_dao");
	IJeevesDao iBankDao = (IJeevesDao) param.get("$ibank_dao");
        String ct = param.getProperty("Content-Type");
        if (ct == null) throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
        String idl = param.getProperty("IDL");
        if (idl == null) throw new SinkerException(4, Messages.get("ParamNotFound", "IDL"));
        if (Handler.getDocDefenition(ct) == null) {
            throw new SinkerException(4, Messages.get("UnknownDocumentType", ct));
        }        
        PersistentDocument doc = jeevesDao.findDocument(idl);   // find doc by idl
        Map map = ContentConverter.toObjectMap(doc);
        map.put("ID", idl);
        map.put("EXT_ID", doc.getExternalID());
        map.put("CT", ct);
        map.put("V", Integer.toString(doc.getVersion()));
        map.put("ST", Integer.toString(doc.getStatus()));
        map.put("C", doc.getAttribule("C"));
        map.put("CC", doc.getAttribule("CC"));
        map.put("SGS", doc.getAttribule("SGS"));
        map.put("M", doc.getAttribule("M"));
        map.put("OA", parseObservers(doc.getAttribule("OA")));
        map.put("OWN", doc.getAttribule("OWN"));
        String historyString = doc.getAttribule("H");
        String time = getLastStateTime(historyString);
        map.put("T", time);
        // подставлям rbs_status
        String rbsStatus = doc.getAttribule("R");
        if ("0".equals(rbsStatus) || "1".equals(rbsStatus)) {
            map.put("R", rbsStatus);
        }
        // Channel settings and delivery documents get no SC, RS, DC or HBS entries at all.
        if (!"doc/channels_settings".equals(doc.getType()) && !doc.getType().startsWith("doc/delivery_")) {
            int SGS = doc.getSignGroups();
            // SC is the number of set bits in the sign-group mask, e.g. a mask of 5 (binary 101)
            // gives 2.
            int SC_int = Integer.bitCount(SGS);
            map.put("SC", Integer.toString(SC_int));
            Status status = Status.valueOf(doc.getStatus());
            // Outside the on-sign and deleted-local states, the required-signature count RS is
            // simply SC.
            int rs = SC_int;
            if (status == Status.ON_SIGN || status == Status.ON_SIGN_LOCAL || status == Status.DELETED_LOCAL) {
                //Получаем количество подписей для обработки
                try {
                    rs = SignNumHelper.getSignNumForDocument(jeevesDao, doc);
                } catch (CountersException ce) {
                    Handler.writeLog("DocumentLoader: " + Messages.get("CanNotLoadDocument"), ce);
                    throw new SinkerException(4, Messages.get("CanNotLoadDocument"), ce);
                }
            }
            // A count of -1 is sent to the client as "?".
            map.put("RS", rs == -1 ? "?" : Integer.toString(rs));
	    InfHistory history = HistoryParser.parseHistory(historyString);
            boolean isDC = false;
	    // DC is true only for payments whose signer history holds at least one OTP, MAC, AGSES,
	    // SMS or VSK confirmation.
	    if ("doc/payment".equals(ct)) {
                for (InfHistoryRecord rec : history.getSigners()) {
                    if (CONFIRM_ACTION_TYPES.contains(ActionType.valueOf(rec.getActionCode()))) {
                        isDC = true;
                        break;
                    }
                }
            }
            map.put("DC", Boolean.toString(isDC));
            boolean isHBS = false;
            for (InfHistoryRecord r : history.getSigners()) {
                // HBS becomes true when a signer record has subject type 2 and the SIGN action.
                boolean isBankSigner = "2".equals(Integer.toString(r.getSubjectType()));
                boolean isBankSignOperation = ActionType.SIGN == ActionType.valueOf(r.getActionCode());
                if (isBankSigner && isBankSignOperation) {
                    isHBS = true;
                    break;
                }
            }
            map.put("HBS", Boolean.toString(isHBS));
        }
        if ("doc/recall".equals(ct)) {
            // For a recall of a payment, field "4" holds the external ID of the recalled document,
            // and its internal oid is added when that document can be loaded; a failed lookup is
            // ignored and leaves the key unset.
            if ("doc/payment".equals(map.get("3"))) {
                try {
                    String extIdForFindRecallDoc = (String) map.get("4");
                    PersistentDocument recallDoc = jeevesDao.loadExistDocumentByExtId(extIdForFindRecallDoc);
                    if (recallDoc != null) {
                        map.put("RECALL_DOC_INT_ID", String.valueOf(recallDoc.oid));
                    }
                } catch (SinkerException x) {
                }
            }
        } else if ("doc/letter".equals(ct)) {
            String rcpt = doc.getAttribule("RCPT");
            // A letter with no RCPT attribute gets the client name in field "4".
            if (rcpt == null) {
                try {
                    final String clientName = jeevesDao.getClientName();
                    map.put("4", clientName);
                } catch (CountersException ex) {
                    ex.printStackTrace();
                }
            }
        }
	if (doc.isWaitCommit()) {
	    map.put("SS", "1");
	}        
        //Ищем информацию о банке по БИК
        String bid = doc.getAttribule("BID");
        // BB, BN and BA are set together, and only when both the BIC lookup and the SWIFT info
        // lookup succeed; a counters failure simply leaves them out.
        if (bid != null && bid.length() > 0) {
            try {
                iBankBIC ib = iBankDao.findBankBic(bid);
                if (ib != null && ib.bic != null && ib.bic.length() > 0) {
                    RussianSWIFTInfo inf = iBankDao.loadRussianSwiftInfo(ib.bic);
                    if (inf != null) {
                        map.put("BB", ib.bic);
                        map.put("BN", inf.name);
                        map.put("BA", inf.account);
                    }
                }
            } catch (CountersException ce) {}
        }
        //Добавляем вложения         
        List<Content> atts = new ArrayList<Content>();
        final String attachments = doc.getAttribule("A");
        if ((attachments != null)&&(attachments.length() > 0)) {
            atts = ContentConverter.toContentList(attachments);
        }
        // ATTS is always present, as an empty list when there is no "A" attribute.
        map.put("ATTS", atts);
        
	OfflineUtils.setNullToEmptyString(map);
        SimpleResponse response = new SimpleResponse<Map>(ResponseType.document, map);
        return new Response(r_param.uid, response, "object");
    }

    /**
     * Takes the text after "=" in the second tab-separated field of the last history line, e.g.
     * "x\tT=12:00" gives "12:00". It returns "" for null history, fewer than two fields, or no
     * "=".
     */
    private String getLastStateTime(String historyString) {
        String time = "";
        if (historyString == null) return time;
        int index = historyString.lastIndexOf('\n');
        String lastHistoryRecord = historyString;
        if (index != -1) {
            lastHistoryRecord = historyString.substring(index + 1);
        }
        StringTokenizer stringTokenizer = new StringTokenizer(lastHistoryRecord, "\t");
        if (stringTokenizer.countTokens() < 2) return time;
        stringTokenizer.nextToken();
        time = stringTokenizer.nextToken();
        index = time.indexOf("=");
        if (index == -1) return "";
        time = time.substring(index+1).trim();
        return time;
    }
    
    /**
     * Expects alternating "ADDRESS_TYPE=..." and "ADDRESS=..." lines, with the prefixes stripped
     * by length. An odd number of lines makes the second nextToken throw.
     */
    private List<Content> parseObservers(String obs) {
	final List<Content> observers = new ArrayList<Content>();
	if (StringUtils.isEmpty(obs)) return observers;
	final StringTokenizer st = new StringTokenizer(obs, "\n");
	while (st.hasMoreElements()) {
		final String typeLine = st.nextToken();
		final Content observer = new Content();
		observer.put("ADDRESS_TYPE", typeLine.substring("ADDRESS_TYPE=".length()));
		final String addressLine = st.nextToken();
		observer.put("ADDRESS", addressLine.substring("ADDRESS=".length()));
		observers.add(observer);
	}
	return observers;
    }
}
