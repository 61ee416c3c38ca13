package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.DocumentEvent2;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.sign.SignCombination;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Класс, вносящий изменения в КС по информации, содержащейся в ответном XML с сервера. */
public class ClientDataImporter {

    /** Ответная посылка с сервера, обрабатываемая в данный момент. */
    private XmlElement              response;
    /** Хранилище запросов и их соответствия элементам ответа сервера. */
    private RequestStore      idResolver;
    /** Хранилище INDEX-ов документов для сохраняемых на текущий момент документов. */
    private Map                       idCache    = new HashMap();                         //  Map< uuid, id >

    private ResponseSink        outbox;
    private DataSession           referenceStore;
    private DataSession           dataStore;

    private final SimpleDateFormat    dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );

	private String findIbanCode(AccountInfo accountInfo) throws Exception {
		String code = null;
		// Scans every Bank under body/client; within a bank whose BIC matches, the first account
		// with equal number and currency wins, but later banks with the same BIC are still
		// searched and can overwrite the code. Returns null when nothing matches.
		Enumeration bankList = response.select("body/client/*").children("Bank");
		while (bankList.hasMoreElements()) {
			XmlElement bankElem = (XmlElement)bankList.nextElement();
			String bic = bankElem.select("BIC[@TYPE=BIC]").text("CODE");
			if (bic.equals(accountInfo.bic)) {
				Enumeration accountList = bankElem.children("ClientAccounts/*");
				while (accountList.hasMoreElements()) {
					XmlElement accountElem = (XmlElement)accountList.nextElement();
					String accountCode = accountElem.text("IBANK_CODE");
					String number = accountElem.text("NUMBER");
					String currency = accountElem.text("CURRENCY");
					if (number.equals(accountInfo.account) && currency.equals(accountInfo.currency)) {
						code = accountCode;
						break;
					}
				}
			}
		}
		return code;
	}

	private void saveAccountInfo(AccountInfo newData) throws Exception {
		try {
			dataStore.ensureTable("AccountInfo");
		} catch (ChainedException e) {
			// ошибка игнорируется
		}
		// Accounts are matched by number, BIC and currency; an existing match keeps its record but
		// takes the new id, and saldo and operation rows still pointing at the old id are moved to
		// the new one.
		ObjectQuery query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", newData.account, newData.bic, newData.currency);
		ObjectSet data = dataStore.query(query);
		if (data.size() > 0) {
			AccountInfo oldData = (AccountInfo)data.get(0);
			Integer oldAccountId = oldData.id;
			oldData.id = newData.id;
			dataStore.update(data.getId(0), oldData);
			SinkerServer.logMessage("Изменение AccountInfo: oldAccountId=" + oldAccountId + " newData: " + oldData);

			//
			// обновление accountId у AccountSaldo
			//
			ObjectQuery salQuery = new ObjectQuery(AccountSaldo.class, "accountId=={0}", oldAccountId);
			ObjectSet saldoData = dataStore.query(salQuery);
			for (int i=0; i<saldoData.size(); i++) {
				AccountSaldo salData = (AccountSaldo)saldoData.get(i);
				salData.accountId = newData.id;
				dataStore.update(saldoData.getId(i), salData);
			}

			//
			// обновление accountId у AccountOperation
			//
			ObjectQuery operQuery = new ObjectQuery(AccountOperation.class, "accountId=={0}", oldAccountId);
			ObjectSet operData = dataStore.query(operQuery);
			for (int i=0; i<operData.size(); i++) {
				AccountOperation operObj = (AccountOperation)operData.get(i);
				operObj.accountId = newData.id;
				dataStore.update(operData.getId(i), operObj);
			}
		} else {
			dataStore.save(newData);
			SinkerServer.logMessage("Добавлен AccountInfo: " + newData);
		}
	}

	private void saveSignCombinations(XmlElement combinations) throws Exception {
		if (combinations == null) {
			return;
		};
		CachedDataStore dataAccess = (CachedDataStore)dataStore;
		if (!dataAccess.registeredNames().contains(SignCombination.class.getName())) {
			dataAccess.registerClass(SignCombination.class.getName());
		};
		// Every stored combination is replaced by the list from the response; a null element
		// leaves the stored ones untouched.
		dataStore.deleteWhere(new ObjectQuery(SignCombination.class,	null));
		Enumeration enumeration = combinations.children("combination");
		while (enumeration.hasMoreElements()) {
			XmlElement element = (XmlElement)enumeration.nextElement();
			SignCombination combination = new SignCombination();
			String account = element.text("account");
			if (account != null) {
				combination.account = account;
				combination.branchId = element.text("branch_id");
			} else {
				combination.docType = element.text("doc_type");
			};
			String employeeString = element.text("employee_ids");
			// employee_ids is a ';'-separated list such as "12;34", giving {12L, 34L}; an empty or
			// non-numeric entry throws NumberFormatException after the old rows were already
			// deleted.
			String[] employeeIdStrings = employeeString.split(";");
			combination.employeeIds = new Long[employeeIdStrings.length];
			int counter = 0;
			for (String employeeId: employeeIdStrings) {
				combination.employeeIds[counter++] = Long.parseLong(employeeId);
			};
			dataStore.save(combination);
		}
	}

	private void saveKeyIdEmployees(XmlElement keysList) throws Exception {
		if (keysList == null) {
			return;
		};
		CachedDataStore dataAccess = (CachedDataStore)dataStore;
		if (!dataAccess.registeredNames().contains(KeyId2EmployeeId.class.getName())) {
			dataAccess.registerClass(KeyId2EmployeeId.class.getName());
		};
		// Key-to-employee mappings are fully replaced each time; a null list keeps the stored
		// mappings.
		dataStore.deleteWhere(new ObjectQuery(KeyId2EmployeeId.class, null));
		Enumeration enumeration = keysList.children("key");
		while (enumeration.hasMoreElements()) {
			XmlElement element = (XmlElement)enumeration.nextElement();
			KeyId2EmployeeId key = new KeyId2EmployeeId();
			key.keyId = element.text("id");
			key.employeeId = Long.valueOf(element.text("employee_id"));
			dataStore.save(key);
		}
	}

	private void saveInvestmentInfo(XmlElement element) throws Exception {
		if (element == null) {
			return;
		};
		// Only one InvestmentInfo record is kept, holding the whole element as XML text.
		dataStore.deleteWhere(new ObjectQuery(InvestmentInfo.class, null));
		InvestmentInfo info = new InvestmentInfo();
		info.xml = element.toString();
		dataStore.save(info);
	}

	private void saveSystemProperty(String name, String value) throws Exception {
		SystemProperty prop = new SystemProperty();
		prop.name = name;
		prop.value = value;
		referenceStore.save(prop);
		SinkerServer.logMessage("Загружено новое системное свойство " + name + " со значением  " + value);
	}

	/** Обработчик ответной посылки от сервера, заполняемый механизм внесения изменений в КС. */
    private void processServerResponse( XmlElement response ) throws Exception {
        if( response == null ) {
            return;
        };
        SinkerServer.logMessage("[ServerResp] : processAnswDoc answers [XML] = " + response);
        outbox.push( ActionResult.ok( "PSSP-Answ", Messages.getMessage( "ProcessServerResp" ) ) );
        // The wait-commit flag is cleared before any element is applied, so it stays cleared even
        // if a later element throws.
        new SessionManager(dataStore, null).updateWaitCommit(false);
        int numInserted = 0, numUpdated = 0, numDeleted = 0, numSigned = 0, numStatus = 0;
        for( Enumeration rootElements = response.children(); rootElements.hasMoreElements(); ) {
            XmlElement rootElem = (XmlElement)rootElements.nextElement();
            String elementId  = rootElem.text( "id" );
            String elementName = idResolver.getOperation( elementId );
            SinkerServer.logMessage("[ServerResp] : processAnswDoc name --> " + elementName);
            String errorCode = rootElem.text( "code" );
            // элемент был успешно обработан в соответствующем методе (изменение доков, изменение вложений)
            if( "0".equals(errorCode) ) {
                // An operation name not listed here, including one the request store does not
                // know, stops processing of the whole response with ServiceException 4.
                switch (elementName) {
				case "delete_doc":
					processDocDelete(rootElem);
					numDeleted++;
					break;
				case "insert_doc":
					processInsert(rootElem);
					numInserted++;
					break;
				case "update_doc":
					processUpdate(rootElem);
					numUpdated++;
					break;
				case "sign_doc":
					signDocument(rootElem);
					numSigned++;
					break;
				case "insert_attach":
					saveAttachment(rootElem);
					break;
				case "delete_attach":
					deleteAttachment(rootElem);
					break;
				case "save_rcpt":
					clearReceiptChange(rootElem);
					break;
				case "change_doc_state":
					changeDocState(rootElem);
					numStatus++;
					break;
				case "link":
					refreshDocument(rootElem);
					SinkerServer.logMessage(idResolver.toString(rootElem.text("id")));
					break;
				case "unlink":
					deleteDocument(rootElem);
					break;
				case "read":
					processReadMark(rootElem);
					break;
				default:
					throw new ServiceException(4,
							Messages.getMessage("ServerRespError"));
				}
            }
            // не удалось обработать элемент в соответствующем методе (изменение доков, изменение вложений)
            else {
                String message = null;
                // ошибка изменения связки документов
                if( "link".equals( elementName ) ||
                    "unlink".equals( elementName ) )
                {
                    // The document index is found either through the request's uuid in idCache or,
                    // when the request has no uuid, through the sequence stored for it in the
                    // request store.
                    String xstatusId = idResolver.getId( rootElem.text( "id" ) );
                    Long   xstatusIndex;
                    if( xstatusId == null ) {
                        xstatusIndex = idResolver.getSequence( rootElem.text( "id" ) );
                    }
                    else {
                        xstatusIndex = (Long)idCache.get( xstatusId );
                    }
                    DocLinks xstatus = (DocLinks)dataStore.load( xstatusIndex );
                    PersistentDocument _document = (PersistentDocument)dataStore.load( xstatus.linkedId );
                    String desc = SinkerServer.getEntityResource( _document.getType() ).text( "desc", "?" );
                    // для организации диагностических подсказок
                    message = Messages.getMessage( "LinkingDocuments" ) + " \"" + desc + "\"";
                    // операция прилинковки
                    if( "link".equals( elementName ) ) {
                        SinkerServer.logMessage("Прилинковка документов(" + desc + "). Ошибка. " + rootElem );
                        dataStore.remove( xstatusIndex );
                    }
                    // операция отлинковки
                    else if( "unlink".equals( elementName ) ) {
                        SinkerServer.logMessage("Отлинковка документов(" + desc + "). Ошибка. " + rootElem);
                        // при ошибке не удаляем, а сбрасываем статус в 0
                        xstatus.xstatus = 0L;
                        dataStore.update( xstatusIndex, xstatus );
                    }
                    // удаляем записи ReplicationStatus для этого документа
					ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, xstatusIndex);
                    dataStore.deleteWhere( query );
                }
                //  в противном случае формируем ответное сообщение
                else {
                    String num_doc = null;
                    String date_doc = null;
                    String desc = null;
                    String docId = idResolver.getId( rootElem.text( "id" ) );
                    Long   docIndex;
                    if( docId == null ) {
                        docIndex = idResolver.getSequence( rootElem.text( "id" ) );
                    }
                    else {
                        docIndex = (Long)idCache.get( docId );
                    }
                    PersistentDocument document = null;
                    // The index may point to a record that is not a PersistentDocument; then desc,
                    // number and date stay null and the message is built without them.
                    if( dataStore.typeOf( docIndex ) == dataStore.classIdOf( PersistentDocument.class.getName() ) ) {
                        document = (PersistentDocument)dataStore.load( docIndex );
                        desc = SinkerServer.getEntityResource( document.getType() ).text( "desc", "?" );
                        DocumentSchema schema = DocumentSchemas.getSchema( document.getType() );
                        // индексы полей номера и даты документа в его содержимом
                        String numDocIndex = schema.getProperty( "NUM_DOC" );
                        String dateDocIndex = schema.getProperty( "DATE_DOC" );
                        Object[] content = document.getContent();
                        if( numDocIndex != null && numDocIndex.length() > 0 && content[Integer.parseInt(numDocIndex)] != null ) {
                            num_doc = content[Integer.parseInt(numDocIndex)].toString();
                        }
                        // The date is only looked up when no number was found, so the message
                        // carries either " N <number>" or " от <date>", never both.
                        if( num_doc == null && dateDocIndex != null && dateDocIndex.length() > 0 && content[Integer.parseInt(dateDocIndex)] != null ) {
                            date_doc = dateFormat.format( content[Integer.parseInt(dateDocIndex)] );
                        }
                    }
                    switch (elementName) {
                    case "delete_doc":
                               message = Messages.getMessage( "DeleteDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Удаление док-та. Ошибка. " + rootElem);
                               break;
                    case "insert_doc":
                               message = Messages.getMessage( "SaveNewDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Вставка док-та. Ошибка. " + rootElem);
                               break;
                    case "update_doc":
                               message = Messages.getMessage( "SaveDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Обновление док-та. Ошибка. " + rootElem);
                               break;
                    case "sign_doc":
                               message = Messages.getMessage("SignDocument", new Object[]{desc});
                               SinkerServer.logMessage("Подпись док-та. Ошибка. " + rootElem);
						Object isTransaction = rootElem.getValue("transaction");
						// The signature is reset only for a non-transactional sign request, and
						// never for a document of type doc/channels_settings.
						if (!("true".equals(isTransaction))) {
							if (!(document != null && "doc/channels_settings".equals(document.getType()))) {
								resetSignature(rootElem.text("id"));
							}
						}
                               break;
                    case "change_doc_state":
                               message = Messages.getMessage( "ChangeDocumentState", new Object[]{desc} );
                               SinkerServer.logMessage( "Изменение статуса док-та. Ошибка. " + rootElem );
                               resetStatusChange( rootElem.text( "id" ) );
                               break;
                    case "read":
                               message = Messages.getMessage( "DocumentReaded", new Object[]{desc} );
                               SinkerServer.logMessage( "Установка отметки о прочтении. Ошибка. " + rootElem );
                               break;
                    case "insert_attach":
                               message = (String)rootElem.getValue( "message" );
                               SinkerServer.logMessage("Сохранение вложений. Ошибка. "+rootElem);
                               break;
					default:
                               SinkerServer.logMessage(Messages.getMessage("ServerRespError") + rootElem);
                               throw new ServiceException(4,Messages.getMessage("ServerRespError"));
                    }
                    if( num_doc != null ) {
                        message += " N " + num_doc;
                        } else if( date_doc != null ) {
                        message += " от " + date_doc;
                    }
                }
                // сообщение о неудавшейся операции
                outbox.push( ActionResult.ok("REQU" + rootElem.text("id"), message ) );
                // сообщение об ошибке с указанием операции, ее результатом и сообщением с дополнительной информацией
				NamedValue2 namedValue2 = ActionResult.fail("REQU" + rootElem.text("id"), "ERR",
                        Messages.getMessage("Error"), rootElem.text("message"));
				Object x = namedValue2.value;
				// When the fail result wraps an ActionResult and the index refers to a
				// PersistentDocument, a DocumentEvent2 with its type, index and the client id from
				// the first ClientSyncInfo record is attached; this assumes at least one
				// ClientSyncInfo exists.
				if (x instanceof ActionResult) {
					ActionResult action = (ActionResult)x;
					String xstatusId = idResolver.getId(rootElem.text("id"));
					Long xstatusIndex;
					if (xstatusId == null) {
						xstatusIndex = idResolver.getSequence(rootElem.text("id"));
					} else {
						xstatusIndex = (Long)idCache.get(xstatusId);
					} if (dataStore.typeOf(xstatusIndex) == dataStore.classIdOf(PersistentDocument.class.getName())) {
						PersistentDocument document = (PersistentDocument)dataStore.load(xstatusIndex);
						ObjectQuery query = new ObjectQuery(ClientSyncInfo.class, null);
						ClientSyncInfo info = (ClientSyncInfo)dataStore.query(query).get(0);
						action.setAttachment(new DocumentEvent2(document.getType(), xstatusIndex.toString(), info.clientId));
					}
				};
				outbox.push(namedValue2);
			}
		};
		// The summary message passes inserted, updated, deleted and signed counts, while the fail
		// entry's value also appends the status-change count, for example "2/1/0/3/1".
		String message = Messages.getMessage("SyncStateInfo_2",new Object[] {Integer.toString(numInserted),Integer.toString(numUpdated),Integer.toString(numDeleted),Integer.toString(numSigned)});
		outbox.push(ActionResult.fail("PSSP-Answ",
					"OK",
					numInserted+"/"+numUpdated+"/"+numDeleted+"/"+numSigned+"/"+numStatus,
					message));

		SinkerServer.logMessage("На сервере добавлено: "+numInserted
					+", обновлено: "+numUpdated
					+", удалено: "+numDeleted
					+", подписано: "+numSigned
					+", изменено статусов у : "+ numStatus +" документов");
	}
}
