/*
 * Loads one stored document and returns it as a typed record for display. It requires Content-Type
 * and IDL, rejects unknown content types, then loads by internal id and falls back to external id.
 * On top of the converted content it adds status, signature counts, history flags, recall or
 * letter extras, bank details from BID and the decoded attachments. The document must be loaded
 * before any field is set, and the remaining signature count is fetched only for statuses that are
 * still collecting signatures.
 */
package com.melrinia.ui;

import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.RecordConverter;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.ParameterMap;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordSet;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignCountHelper;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.HistoryRecord;
import com.melrinia.sinker.BanksLoader;
import com.melrinia.sinker.ReferenceItemLoader;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentLoader implements RequestHandler {
	
	/**
	 * Operation types treated as a confirmation step when a payment's signing history is scanned
	 * for DC.
	 */
	private static final List SIGN_CONFIRM_TYPES = Arrays.asList(
		new DocumentOperationType[] {
			DocumentOperationType.OTP_CONFIRM, 
			DocumentOperationType.MAC_CONFIRM, 
			DocumentOperationType.AGSES_CONFIRM, 
			DocumentOperationType.SMS_CONFIRM
		});

    public Response handle(ServiceRequest req) throws ServiceException {

        DatabaseSession db = (DatabaseSession) req.parameters.get("$client_db");

        String contentType = req.parameters.getProperty("Content-Type");
        if (contentType == null) {
            throw new ServiceException(4,
					                   Messages.getMessage("ParamNotFound", "Content-Type"));
		}

        String strID =  req.parameters.getProperty("IDL");
        if (strID == null) {
            throw new ServiceException(4,
									   Messages.getMessage("ParamNotFound", "IDL"));
		}

        // The entity resource itself is not used further; this lookup only rejects content types
        // the server does not know.
        XmlElement entityResource = SinkerServer.getEntityResource(contentType);
        if (entityResource == null) {
        	throw new ServiceException(4,
        			                   Messages.getMessage("UnknownDocumentType", contentType));
        }

        PersistentDocument doc = null;

        // ===============================================
        // Получение документа по внутреннему идентификатору
        // ===============================================
        try {
			// A non-numeric IDL makes new Long throw NumberFormatException, and the broad catch
			// sends that and any load failure to the external-id lookup. The first exception is
			// handed on so it can be reported if that lookup fails too.
			doc = loadDocumentById(db, new Long(strID));
		}
        // ===============================================
        // Не удалось получить документ по внутреннему идентификатору
        // пытаемся получить документ по внешнему идентификатору
        // ===============================================
        catch (Exception ex) { //External Id
			doc = loadDocumentByExternalId(db, strID, ex);
		}

        // ===============================================
        // Преобразование документа из внутреннего формата в тип
        // ===============================================
        KeyValueContent content = RecordConverter.toRecordTyped(doc.getContent(),
			                                                    doc.getType());
        // ===============================================
        // Установка параметров документа
        // ===============================================
        content.setField("ID", strID);
        // ID above echoes IDL as received, so when the document was found by external id, ID and
        // EXT_ID carry the same value.
        content.setField("EXT_ID", doc.getExternalID());
        content.setField("CT", contentType);
        content.setField("V",       Integer.toString( doc.getVersion()));
        // ST хранит статус документа в виде численной константы
        content.setField("ST",       Integer.toString(doc.getStatus()));
        // Attribute values are copied as stored; an attribute the document lacks is passed to
        // setField as whatever getAttribule returns for it.
        content.setField("C",       doc.getAttribule("C"));
	    content.setField("CC",       doc.getAttribule("CC"));
	    content.setField("SGS",       doc.getAttribule("SGS"));
        content.setField("M",	      doc.getAttribule("M"));
	    content.setField("OA",       doc.getAttribule("OA"));
	    content.setField("OWN",       doc.getAttribule("OWN"));



        // H holds the transition history; T receives the value parsed from its last line by
        // parseLastHistoryValue.
        String transitHistory = doc.getAttribule("H");
        content.setField("T",      this.parseLastHistoryValue(transitHistory));

        String isRu = doc.getAttribule("R");
        // R is copied only when it is exactly "0" or "1"; any other value leaves the field unset.
        if ("0".equals(isRu) || "1".equals(isRu)) {
            content.setField("R", isRu);
        }
        
        // Signature and history fields are skipped for channel settings and for every
        // "doc/delivery_" type.
        if (!"doc/channels_settings".equals(doc.getType())
                && !doc.getType().startsWith("doc/delivery_")) {
	        // The required count is the number of set bits in the sign-group mask, e.g. mask 5
	        // (binary 101) gives SC "2".
	        int requiredCount = Integer.bitCount(doc.getSignGroups());
	        // ========================================================
	        // Установка параметров:
	        // SC - общее количество подписей документа
	        // RS - количество оставшихся подписей под документом
	        // ========================================================
	        content.setField("SC",       Integer.toString(requiredCount));
	        // Outside the three signing statuses RS simply repeats SC; in them SignCountHelper
	        // supplies the count, and a result of -1 is shown as "?".
	        int remainingCount = requiredCount;
	        DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
	        if (docStatus == DocumentStatus.ON_SIGN ||
			    docStatus == DocumentStatus.ON_SIGN_LOCAL ||
			    docStatus == DocumentStatus.DELETED_LOCAL) {
	        	try {
	        		remainingCount = SignCountHelper.getSignCount(db, doc);
	        	}
	        	catch (ChainedException ex) {
	        		SinkerServer.logError("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), ex);
	        		throw new ServiceException(4,
	        				                   Messages.getMessage("CanNotLoadDocument"), ex);
	        	}
	        }
	        content.setField("RS",       (remainingCount == -1) ?
                                                                      "?" :
                                                                      Integer.toString(remainingCount));
	        // Проверка наличия в истории платежа записей о подтверждении (истина или ложь)
	        History history = new History(transitHistory);

	        boolean hasConfirmRecord = false;
	        // DC can only become true for payments: it is set when any signing record's action
	        // code is one of SIGN_CONFIRM_TYPES; other types always get "false".
	        if ("doc/payment".equals(contentType)) {
		        for (Iterator it = history.getSigningRecords().iterator(); it.hasNext();) {
			        HistoryRecord record = (HistoryRecord) it.next();
			        if (SIGN_CONFIRM_TYPES.contains(DocumentOperationType.valueOf(record.getActionCode()))) {
				        hasConfirmRecord = true;
				        break;
			        }
		        }
	        }
	        content.setField("DC", Boolean.toString(hasConfirmRecord));
	        // Проверка наличия в истории подписи с типом субъекта "2"
	        boolean hasSignRecord = false;
	        // HBS is true when some signing record has subject type 2 and action SIGN; the string
	        // comparison is the same as checking the subject type equals 2.
	        for (Iterator it = history.getSigningRecords().iterator(); it.hasNext(); ){
		        HistoryRecord entity = (HistoryRecord) it.next();
		        if ("2".equals(Integer.toString(entity.getSubjectType()))) {
			        if (DocumentOperationType.SIGN == DocumentOperationType.valueOf(entity.getActionCode())) {
				        hasSignRecord = true;
				        break;
			        }
		        }
	        }
	        content.setField("HBS", Boolean.toString(hasSignRecord));
		}
        // ===============================================
        // в случае отзыва получение
        // внутреннего ID анулируемого документа
        // ===============================================
        if ("doc/recall".equals(contentType)) {
            // тип аннулируемого документа указан в поле "3"
            if ("doc/payment".equals(content.getFieldValue("3"))) {
                // внешний идентификатор аннулируемого документа указан в поле "4"
                String recallExternalId = (String) content.getFieldValue("4");
                // For a recall of a payment, field 4 holds the recalled document's external id,
                // and the key of the first matching document becomes RECALL_DOC_INT_ID. A query
                // failure is only printed, and the field is then left out.
                SortableObjectSet set;
                try {
                    set = db.query(new ObjectQuery(PersistentDocument.class,
                                                   "externalId" + "=={0}",
                                                   recallExternalId ));
                    if (set.size() != 0) {
                        content.setField("RECALL_DOC_INT_ID",
									     String.valueOf(set.getKey(0)));
                    }
                } catch (ChainedException e) {
                    e.printStackTrace();
                }
            }
        } else if ("doc/letter".equals(contentType)) {
            //Если у письма аттрибут RCPT равен null получаем наименование клиента из БД
            if(doc.getAttribule("RCPT") == null) {
                // A letter with no RCPT attribute gets field 4 filled with the client name; if
                // reading it fails, the error is printed and field 4 keeps its converted value.
                try {
                    content.setField("4", SinkerServer.readClientName(db));
                } catch (ChainedException e) {
                    e.printStackTrace();
                }
            }
        }
        // SS is set to "1" only while the document waits for commit; otherwise the field is
        // absent.
        if (doc.isWaitCommit()) {
            content.setField("SS", "1");
        }
        // ===============================================
        // получение реквизитов банка по идентификатору BID
        // ===============================================
        String bankId = doc.getAttribule("BID");
        // BID is a key into the BanksLoader record set; that bank's BIC then forms the TID
        // "1.russian_swift.<BIC>" for ReferenceItemLoader, whose fields 1 and 2 become BN and BA.
        // Any ServiceException along the way is swallowed, so the document is still returned, just
        // without BB, BN and BA.
        if (bankId != null && bankId.length() != 0) {
            ServiceRequest loadRequest;
            Response banks;
            try {
                loadRequest = new ServiceRequest(null, null,
                                                 new Properties(), null);
                banks = new BanksLoader().handle(loadRequest);
                ParameterMap map = ((RecordSet) banks.data).getRecord(bankId);
                if (map != null) {
                    String bic = (String) map.getValue("BIC");
                    if (bic != null && bic.length() != 0) {
                        Properties bankReqParams = new Properties();
                        String tid = "1." +  "russian_swift" + "." + bic;
                        bankReqParams.put("TID", tid);
                        loadRequest = new ServiceRequest(null, null,
                                                         bankReqParams, null);
                        ReferenceItemLoader loader =
                                new ReferenceItemLoader();
                        Response bik = loader.handle(loadRequest);
                        KeyValueContent bankInfo = (KeyValueContent) bik.data;
                        content.setField("BB", bic);
                        content.setField("BN",
                                (String) bankInfo.getFieldValue("1"));
                        content.setField("BA",
                                (String) bankInfo.getFieldValue("2"));
                    }
                }
            } catch (ServiceException e1) {
            }
        }

        // ====================================
        // включение приложений к документу
        // ====================================
        Vector attachments = new Vector();
        // Attribute A holds attachment records written back to back in Cp1251. Records are read
        // from the same stream until an empty one appears, and an IOException keeps those read so
        // far. ATTS is always added, empty when there are no attachments.
        String attachmentsData = doc.getAttribule("A");
        if (attachmentsData != null && attachmentsData.length() > 0) {
            try (ByteArrayInputStream is = new ByteArrayInputStream(attachmentsData.getBytes("Cp1251"))) {
                KeyValueContent att = new KeyValueContent(is, "Cp1251");
                while (att.size() > 0) {
                    attachments.addElement(att);
                    att = new KeyValueContent(is, "Cp1251");
                }
            }
            catch(IOException io) {
		}
        }
        content.add("ATTS", attachments, "");

        return new Response(req.queryName, content, "object");
    }
    
    /** 
     * Получает документ по внутреннему идентификатору
     * @param db
     * 		  подключение к БД
	 * @param id
	 *        идентификатор документа 
     * @return 
     * 		  документ
     * @throws ServiceException
     * 		   в случае неуспешного выполнения запроса
     */
    private PersistentDocument loadDocumentById(DatabaseSession db, Long id) throws ServiceException {
        // Logs the failing id and converts the ChainedException; the caller's catch then tries the
        // external id instead.
        try {
    		return (PersistentDocument) db.load(id);      
		} catch (ChainedException e) {
	        SinkerServer.logMessage("DocumentLoader: \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u043f\u043e \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0435\u043c\u0443 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0443: " + id);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e);
		}
    }
    
    /** 
     * Получает документ по внешнему идентификатору
     * @param db
     * 		  подключение к БД
	 * @param extID
	 *        идентификатор документа
	 * @param previousException
	 *        предыдущая исключительная ситуация (для сообщения)
	 * @return 
	 *        документ 
     * @throws ServiceException
     * 		   в случае неуспешного выполнения запроса    
     */
    private PersistentDocument loadDocumentByExternalId(DatabaseSession db, String extID, Exception previousException) throws ServiceException {
        try {
            SortableObjectSet set = db.query(new ObjectQuery(PersistentDocument.class,
                                                     "externalId" + "=={0}", extID));
            // Exactly one match is required: zero or several matches report the earlier
            // internal-id failure rather than a new error.
            if (set.size() != 1) {
                SinkerServer.logError("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), previousException);
                throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), previousException);
            }
            return (PersistentDocument) set.getObject(0);
        } catch (ChainedException e) {
            SinkerServer.logError("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e);
        }
    }
    
    /**
     * Возвращeт последнее значение истории переходов по статусам 
     * @param lastHistory 
     *       история
     * @return
     *       последнее значение истории переходов по статусам, 
     *       либо пустое значение 
     */
    private String parseLastHistoryValue(String lastHistory) {
        // Takes the text after the last newline, splits it on tabs and returns the part after the
        // first '=' of the second field, trimmed: "a\tk=v\nb\tST= 7" gives "7" and "x\tk=a=b"
        // gives "a=b". Null or empty history, a trailing newline (empty last line), fewer than two
        // fields or no '=' all give "".
        String lastEntry;
        String res;
        StringTokenizer st;
        if (lastHistory == null || lastHistory.length() == 0) {
            return "";
        }
        int lastNewline = lastHistory.lastIndexOf('\n');
        if (lastNewline == -1) {
            lastEntry = lastHistory;
        } else {
            lastEntry = lastHistory.substring(lastNewline + 1);
        }
        st = new StringTokenizer(lastEntry, "\t");
        if (st.countTokens() < 2) {
            return "";
        }
        st.nextToken();
        lastEntry = st.nextToken();
        int eqIndex = lastEntry.indexOf('=');
        if (eqIndex == -1) {
            res = "";
        } else {
            res = lastEntry.substring(eqIndex + 1);
        }
        return res.trim();
    }

	public boolean usesClientDb() {
		return true;
	}
	
}
