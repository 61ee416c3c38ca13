/*
 * Loads the single client-info record from the client database passed in the request and returns
 * its stored content as an XML tree in an "object" response. When a LOGIN parameter is present,
 * the Bank and ClientRights sections are dropped and the fields of the employee whose keys match
 * that login are lifted to the top level. Employee sections are removed in every case. A missing
 * certificate set adds a synchronization warning, and query failures or an empty result become
 * SinkerException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Properties;

class ClientInfoCommand implements DataLoader {

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public com.melrinia.util.ServiceResponse load(
			com.melrinia.util.ServiceRequest3 request) throws SinkerException {
		// The caller must put a DatabaseConnection under "$client_db"; LOGIN is optional and turns
		// on the employee filtering below.
		DatabaseConnection clientDatabase = (DatabaseConnection) request.params
				.get("$client_db");
		String filterOnLogin = (String) request.params.get("LOGIN");
		SortableObjectSet info = null;
		String warning = null;
		try {
			ObjectQuery q = new ObjectQuery(ClientInfo.class, null);
			info = clientDatabase.query(q);
			// проверим на наличие сертификатов
			ObjectQuery cq = new ObjectQuery(CertificateInfo.class, null);
			SortableObjectSet cis = clientDatabase.query(cq);
			// An empty certificate set does not fail the call; it only sets the warning returned
			// alongside the data.
			if(cis.size()==0)
				warning = Messages.getMessage("NeedToSynchronize");
		} catch (DocSyncException _ex) {
			Handler.writeLog("При получении ClientInfo", _ex);
			throw new SinkerException(4, Messages
					.getMessage("ClientInfoNotFound"), _ex);
		}
		// An empty result, unlike a query failure, raises the same code-4 error but without a
		// cause.
		if (info.size() == 0)
			throw new SinkerException(4, Messages
					.getMessage("ClientInfoNotFound"));
		// Only the first record is used; any further ClientInfo records are ignored.
		ClientInfo clientInfo = (ClientInfo) info.getObject(0);
		XmlElement result = new XmlElement();
		result.setContent(clientInfo.content);

		/*
		 * При заданном логине удалим секции Bank и ClientRights и перенесём
		 * данные сотрудника с этим логином; секции Employee удаляются всегда
		 */

		if (filterOnLogin != null) {
			removeNodesNamed(result, "Bank");
			removeNodesNamed(result, "ClientRights");
			// This runs before the Employee removal below, so the copied fields survive while
			// their source Employee node is dropped.
			retainEmployee(result, filterOnLogin);
		}
		removeNodesNamed(result, "Employee");
		return new ServiceResponse(request.uid, result,
				"object", warning);

	}

	/**
	 * Finds the first Employee child whose EmployeeKeys list contains the key and copies each of
	 * its children except EmployeeKeys onto the client node, then stops. If no employee matches,
	 * the tree is left unchanged.
	 */
	private void retainEmployee(XmlElement client, String employee_key) {
		/* получили всех Employee */
		Enumeration children = client.getChildren("Employee");
		while (children.hasMoreElements()) {
			XmlElement each = (XmlElement) children.nextElement();
			if (hasEmployeeKey(each, employee_key)) {
				Enumeration userDataChildren = each.getChildren();
				while (userDataChildren.hasMoreElements()) {
					XmlElement userDataChild = (XmlElement) userDataChildren
							.nextElement();
					if (!userDataChild.getName().equals("EmployeeKeys"))
						client.addChild(userDataChild);
				}
				return;
			}
		}
	}

	/**
	 * Compares the VAL attribute of each child of EmployeeKeys; a child without VAL is read as an
	 * empty string.
	 */
	private boolean hasEmployeeKey(XmlElement xml, String key) {
		Enumeration keys = xml.getChild("EmployeeKeys").getChildren();
		while (keys.hasMoreElements()) {
			String id = ((XmlElement) keys.nextElement()).getAttribute("VAL",
					"");
			if (id.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every direct child whose name equals the given one; a child with a null name never
	 * matches, because the comparison is called on the argument.
	 */
	private void removeNodesNamed(XmlElement xml, String name) {
		Enumeration bank = xml.getChildren();
		while (bank.hasMoreElements()) {
			XmlElement next = (XmlElement) bank.nextElement();
			if (name.equals(next.getName())) {
				xml.removeChild(next);
			}
		}
	}
}
