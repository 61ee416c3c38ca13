/*
 * Records a certificate change in the client database. load stores the client database and the
 * request content in fields, then runs saveCertificate, saveKeyReference and updateClientKeys,
 * registers the new key id in Handler.keyIds, and finally marks the old certificate replaced. The
 * helpers read only those fields, so they work only after load has set them; the instance keeps
 * this per-request state, and isReusable returns false. Any exception stops the remaining steps
 * and is logged and rethrown as code 4 with its message.
 */
package com.melrinia.sinker;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.Reference;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

/**
 * Сохранение в БД данных транзакции смены сертификата.<br>
 * Выполняются следующие операции
 * <ol>
 * <li>сохраняется новый сертификат
 * <li>в зависимости от вида ключа сохраняется запись об использовании ключа
 * <li>старый сертификат помечается как заменённый
 * </ol>
 */
public class KeySessionBreaker implements DataLoader {
	private DatabaseConnection clientDb;
	private DefaultContent request;

	private SimpleDateFormat timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

	@Override
	public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
		try {
			clientDb = Handler.getClientDatabase();
			request = (DefaultContent) req.data;

			//класс сертификата
			saveCertificate();
			//класс, ключа
			saveKeyReference();
			// A missing ClientInfo, employee or EmployeeKeys element aborts here, after the
			// certificate and key records have already been inserted.
			updateClientKeys();
			//новый сертификат
			Handler.keyIds.put(request.getValue("id"), request.getValue("cid"));
			// старый сертификат
			markOldCertificateReplaced();
		} catch(Exception e) {
			Handler.writeLog("[KeySessionBreaker] : Ошибка при обработки запроса", e);
			throw new SinkerException(4, e.getMessage());
		}

		return new ServiceResponse(req.uid, null, "");
	}

	@Override
	public boolean isReusable() {
		return false;
	}

	/**
	 * Добавляет запись о сертификате
	 */
	private void saveCertificate() throws DocSyncException {
		CertificateInfo cinfo = new CertificateInfo();
		cinfo.keyId = request.getValue("id");

		String signGroup = request.getValue("signGroup");
		// A signGroup that is present must be an integer string, or NumberFormatException aborts
		// the request.
		if(signGroup != null)
			cinfo.signGroup = Integer.parseInt(signGroup);
		else {
			// без группы подписи сохраняется связь сотрудника с ключом
			Reference ref = new Reference();
			// The link puts the key id in slot 0 and the employee id in slot 1.
			ref.setName("mempl2mkey");
			DefaultContent content = new DefaultContent(null);
			content.add("0", request.getValue("id"));
			content.add("1", request.getValue("emplId"));
			content.add("perms", "ruid");
			ref.fromDefaultContent(content);
			clientDb.insert(ref);
		}

		String subjPubKeyInfo = request.getValue("SUBJ_PUB_KEY_INFO");
		// SUBJ_PUB_KEY_INFO arrives as hex text and is stored as bytes.
		if(subjPubKeyInfo != null)
			cinfo.subjPubKeyInfo = CodecUtils.fromHexString(subjPubKeyInfo);

		// New certificates get status 2; markOldCertificateReplaced sets the old one to 1.
		cinfo.statusKey = new Integer(2);
		cinfo.cert = request.getValue("CERTIFICATE");

		clientDb.insert(cinfo);
	}

	/**
	 * Сохраняет информацию о том, что используется новый сертификат
	 */
	private void saveKeyReference() throws DocSyncException, SinkerException {
		Reference ref = new Reference();
		// The new record's externalId is request field "0".
		ref.setExternalId(request.getValue("0"));
		DefaultContent content = new DefaultContent(null);
		// Copies request fields "0" to "9" into the same slots, null values included.
		for(int i = 0; i < 10; i++) {
			String value = request.getValue(String.valueOf(i));
			content.add(String.valueOf(i), value);
		}

		String prevKeyId = request.getValue("10");
		// An absent "10" selects an "mkeys" record and a present one selects "keys". In the "keys"
		// case the literal string "null" means no previous key and leaves slot 10 out, while slot
		// 11 is copied either way.
		if(prevKeyId == null)
			ref.setName("mkeys");
		else {
			ref.setName("keys");
			if(!prevKeyId.equals("null"))
				content.add("10", prevKeyId);
			content.add("11", request.getValue("11"));
		}
		content.add("perms", "ruid");
		ref.fromDefaultContent(content);
		clientDb.insert(ref);

		// Делаем недействующей старую запись ключа
		ObjectQuery query = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
		// The old record is searched under the same reference name as the new one, so an mkeys
		// change never touches a keys record.
		query.setParameter(0, request.getValue("oldKeyId"));
		query.setParameter(1, ref.getName());
		SortableObjectSet set = clientDb.query(query);
		if(set.size() == 0)
			throw new SinkerException(4,
				Messages.getMessage("ReferenceItemNotFound", request.getValue("oldKeyId")));

		Reference oldRef = (Reference) set.getObject(0);
		// Only the first matching old record gets slot 3 set to "1"; it is stored back under its
		// own key.
		oldRef.content[3] = "1";
		clientDb.update(set.getKey(0), oldRef);
	}

	/**
	 * Уточняем информацию о клиенте: в информацию о сотруднике добавляем ссылку на новый
	 * идентификатор ключа
	 */
	private void updateClientKeys() throws DocSyncException, SinkerException {
		// Only the first ClientInfo record is used, and its content is parsed as an XML document.
		SortableObjectSet set = clientDb.query(new ObjectQuery(ClientInfo.class, null));
		if(set.size() == 0)
			throw new SinkerException(4, Messages.getMessage("ClientInfoNotFound"));

		ClientInfo clientInfo = (ClientInfo) set.getObject(0);

		XmlElement infoDoc = new XmlElement();
		infoDoc.parse(clientInfo.content);

		Enumeration rEm;
		XmlElement employee = null;
		XmlElement el;
		// If no Employee has the requested ID, employee remains null and the request is rejected.
		for(rEm = infoDoc.getChildren("Employee"); rEm.hasMoreElements();) {
			el = (XmlElement) rEm.nextElement();
			if(el.getAttribute("ID").equals(request.getValue("emplId"))) {
				employee = el;
				break;
			}
		}
		if(employee == null)
			throw new SinkerException(4, Messages.getMessage("ClientInfoNotFound"));

		// Only the first EmployeeKeys element of the employee receives the new entry.
		rEm = employee.getChildren("EmployeeKeys");
		if(!rEm.hasMoreElements())
			throw new SinkerException(4, Messages.getMessage("ClientInfoNotFound"));

		el = (XmlElement) rEm.nextElement();

		// The new key id is appended as an attr element named key_id, and the whole document is
		// then serialised back into the record.
		XmlElement sattr = new XmlElement("attr");
		sattr.setAttribute("VAL", request.getValue("id"));
		sattr.setAttribute("NAME", "key_id");
		el.addChild(sattr);

		clientInfo.content = infoDoc.toString();

		clientDb.update(set.getKey(0), clientInfo);
	}

	/**
	 * Takes the first certificate whose keyId equals oldKeyId, sets its status to 1 and updates it
	 * under the key of the first set entry.
	 */
	private void markOldCertificateReplaced() throws DocSyncException {
		ObjectQuery query = new ObjectQuery(CertificateInfo.class, "keyId=={0}");
		SortableObjectSet set = clientDb.query(query.setParameter(0, request.getValue("oldKeyId")));
		Enumeration en = set.enumerate();
		CertificateInfo certInfo = null;
		if(en.hasMoreElements())
			certInfo = (CertificateInfo) en.nextElement();
		certInfo.statusKey = new Integer(1);
		clientDb.update(set.getKey(0), certInfo);
	}
}
