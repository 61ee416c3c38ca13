package com.melrinia.util;

import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientId;
import com.melrinia.sinker.sync.ClientRequestCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Обработчик ответа сервера для клиента типа "5" (ЦФК): сохраняет курсы, справочники и
 * информацию о клиенте, и собирает подчиненных клиентов с идентификаторами их ключей.
 * <p>
 * Подчиненные клиенты читаются из информации о клиенте ("body/client/*") в том виде, в котором
 * ее читает Handler.getEmplId: элементы Employee с атрибутом ID и списком EmployeeKeys/attr (VAL).
 */
public class ClientSyncProcessor extends SyncAnswerProcessor {

	/** Идентификатор подчиненного клиента -> Vector идентификаторов его ключей */
	private final Hashtable subClients = new Hashtable();

	private String defaultId;

	public ClientSyncProcessor(XmlElement response, ResultHandler resultHandler, ClientRequestCache requests) throws SinkerException {
		super(response, resultHandler, requests);
		try {
			clientDatabase = Handler.getClientDatabase();
			processRateAnswers(xmlSource.getElement("body/answ/rate"));

			XmlElement clientInfo = xmlSource.getElement("body/client/*");
			if (clientInfo != null) {
				readSubClients(clientInfo);
			}
			// Without the multi-client database (first sync) nothing but the rates is stored.
			if (clientDatabase != null) {
				if (clientInfo != null) {
					saveClientInfo(clientInfo);
					saveClientIds();
				}
				statusReporter.onResult(ActionRecord.createInfo("REF", Messages.getMessage("ProcessThes")));
				if (processRefAnswers()) {
					statusReporter.onResult(ActionRecord.createUpdate("REF", "OK", Messages.getMessage("Ready")));
				}
			}
			resultHandler.onResult(ActionRecord.createUpdate("SAVEDATA", "OK", Messages.getMessage("Ready")));
		} catch (SinkerException e) {
			resultHandler.onResult(ActionRecord.createUpdate("SAVEDATA", "ERR", Messages.getMessage("Error"), Messages.getMessage("SaveDataError") + ": " + e.getMessage()));
			throw e;
		} catch (Exception e) {
			resultHandler.onResult(ActionRecord.createUpdate("SAVEDATA", "ERR", Messages.getMessage("Error"), Messages.getMessage("SaveDataError") + ": " + e.getMessage()));
			throw new SinkerException(4, Messages.getMessage("SyncError"), e);
		} finally {
			idResolver.clear();
		}
	}

	private void readSubClients(XmlElement clientInfo) {
		for (Enumeration e = clientInfo.getChildren("Employee"); e.hasMoreElements();) {
			XmlElement employee = (XmlElement) e.nextElement();
			String id = employee.getAttribute("ID");
			if (id == null) {
				continue;
			}
			Vector keyIds = new Vector();
			for (Enumeration k = employee.getChildren("EmployeeKeys/attr"); k.hasMoreElements();) {
				keyIds.add(((XmlElement) k.nextElement()).getAttribute("VAL", ""));
			}
			subClients.put(id, keyIds);
			if (defaultId == null) {
				defaultId = id;
			}
		}
		Handler.writeLog("Подчиненных клиентов: " + subClients.size());
	}

	/** Записи ClientId, по которым Handler.mountClientDB монтирует базы подчиненных клиентов. */
	private void saveClientIds() throws DocSyncException {
		if (!clientDatabase.listSchemas().contains(ClientId.class.getName())) {
			((DatabaseSession) clientDatabase).addSchema(ClientId.class);
		}
		clientDatabase.deleteByQuery(new ObjectQuery(ClientId.class, null));
		for (Enumeration e = subClients.keys(); e.hasMoreElements();) {
			ClientId rec = new ClientId();
			rec.clientId = Long.parseLong((String) e.nextElement());
			clientDatabase.insert(rec);
		}
	}

	public Hashtable getSubClients() {
		return subClients;
	}

	public String getDefaultId() {
		return defaultId;
	}
}
