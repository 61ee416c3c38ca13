/*
 * Writes one party line for a letter into the data map. A document whose status matches
 * DELIVERED_TO_CLIENT gets SENDER; any other gets RECIPIENT. The value is the document's own
 * field, extended through ReferenceContentsLoader lookups in the client database. The lookups add
 * the branch name of the mailbox's department and the name of the mailbox from MAILBOX_ID.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.ReferenceContentsLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.service.Response;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.util.Map;
import java.util.Properties;

public class LetterContentPreparer implements IUserDataContentPreparer {

	public void prepare(PersistentDocument document, Map data) {
		String paramName = DocumentStatus.DELIVERED_TO_CLIENT.getCode() == document.getStatus() ?
				"SENDER" : "RECIPIENT";

		// The same name serves as the output key and as the content field that is read.
		data.put(paramName, resolveRecipient(RecordConverter.buildRecord(document.getType(),
				document.getContent()), paramName));
	}

	/**
	 * The result has the order party; branch; mailbox, e.g. "X; Branch A; Box 1". An empty
	 * MAILBOX_ID, or one missing from the mailbox reference, returns the field value unchanged.
	 */
	private String resolveRecipient(DocumentContent content, String paramName) {
		String result = (String)content.get(paramName);
		String mailboxId = (String)content.get("MAILBOX_ID");
		if (StringUtils.isNotEmpty(mailboxId)) {
			DatabaseSession clientDb = SinkerServer.getClientDb();
			RecordSet mailboxes = loadReference(clientDb, "2.mailboxes");
			ParameterMap mailbox = mailboxes.getRecord(mailboxId);

			if (mailbox != null) {
				String mailboxName = (String)mailbox.getValue("NAME");

				String departmentId = (String)mailbox.getValue("DEPARTMENT_ID");
				if (StringUtils.isNotEmpty(departmentId)) {
					// The branches reference is loaded only when the mailbox names a department.
					RecordSet branches = loadReference(clientDb, "1.branches");
					ParameterMap branch = branches.getRecord(departmentId);
					result += "; " + branch.getValue("NAME");
				}

				result += "; " + mailboxName;
			}
		}

		return result;
	}

	/**
	 * The reference id span is passed as SID and the session under "$client_db". A
	 * ServiceException becomes a RuntimeException naming span, and the response data is cast to
	 * RecordSet.
	 */
	private RecordSet loadReference(DatabaseSession clientDb, String span) {
		Properties params = new Properties();
		params.put("SID", span);
		params.put("$client_db", clientDb);

		ServiceRequest requestParams = new ServiceRequest(null, null, params, null);

		Response nv;
		try {
			nv = new ReferenceContentsLoader().handle(requestParams);
		}
		catch (ServiceException e) {
			throw new RuntimeException("Ошибка при получении справочника: " + span, e);
		}
		return (RecordSet)nv.data;
	}
}
