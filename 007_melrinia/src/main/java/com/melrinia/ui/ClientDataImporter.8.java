package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import java.util.Enumeration;

/**
 * Импорт данных на основе результатов разбора команд
 */

public class ClientDataImporter
{
	private DataSession referenceStore;
	private DataSession dataStore;
	private ResponseSink outbox;

	private void updateCbc(XmlElement response) throws Exception {
		SinkerServer.logMessage("Обновление справочника КБК");
		outbox.push(ActionResult.ok("RESPUpdCbc", Messages.get("RefreshCbcRef")));
		// The start message has already been pushed, so a response that is not a diff fails after
		// it; the exception leaves this method, unlike the sibling updates, which catch it
		// themselves.
		if (!"diff".equals(response.getOperation()))
			throw new ServiceException(4, Messages.get("ServerRespError"));
		Enumeration cbcn = response.getChildren();
		while (cbcn.hasMoreElements()) {
			XmlElement el = (XmlElement) cbcn.nextElement();
			// Deletion matches on the raw element text, while add and update match on the cbc
			// field parsed from it.
			if ("delete".equals(el.getOperation())) {
				ObjectQuery qr = new ObjectQuery(CBCInfo.class, "cbc=={0}").setParameter(0, el.getText());
				referenceStore.deleteMatching(qr);
				SinkerServer.logMessage("Удален " + el.getText());
			} else if ("update".equals(el.getOperation()) || "add".equals(el.getOperation())) {
				String s = el.getText();
				// Empty add or update entries are skipped rather than treated as an error.
				if (s == null || s.isEmpty())
					continue;
				CBCInfo cbc = parseCbc(s);
				ObjectQuery qr = new ObjectQuery(CBCInfo.class, "cbc=={0}").setParameter(0, cbc.cbc);
				ObjectSet os = referenceStore.find(qr);
				// Insert when no record has this cbc, otherwise overwrite the first match, so
				// repeated adds of one code do not duplicate it.
				if (os.size() == 0) {
					referenceStore.save(cbc);
					SinkerServer.logMessage("Вставлен " + cbc);
				} else {
					referenceStore.update(os.getId(0), cbc);
					SinkerServer.logMessage("Обновлен " + cbc);
				}
			} else
				throw new ServiceException(4, Messages.get("ServerRespError"));
		}
		outbox.push(ActionResult.fail("RESPUpdCbc", "OK", "OK"));
	}

	private void updateCountries(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника стран");
		outbox.push(ActionResult.ok("RESPUpdCountries", Messages.get("RefreshCountriesRef")));
		try {
			CachedDataStore cds = (CachedDataStore) dataStore;
			// The entity is registered on first use; otherwise existing countries are cleared
			// before the new list is saved.
			if (!cds.listEntityNames().contains(CountryInfo.class.getName()))
				cds.registerEntity(CountryInfo.class.getName());
			else
				dataStore.deleteMatching(new ObjectQuery(CountryInfo.class, null));
			Enumeration countrysn = response.getChildren();
			while (countrysn.hasMoreElements()) {
				XmlElement el = (XmlElement) countrysn.nextElement();
				// Every child must be a "country" element; any other one aborts the update with an
				// ERR result.
				if ("country".equals(el.getOperation())) {
					CountryInfo ci = parseCountry(el);
					referenceStore.save(ci);
					SinkerServer.logMessage("В справочник добавлена страна " + ci);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
			outbox.push(ActionResult.fail("RESPUpdCountries", "OK", "OK"));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("RESPUpdCountries", "ERR", Messages.get("Error"), exp.getMessage()));
		}
	}

	private void updateContracts(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника договоров");
		try {
			CachedDataStore cds = (CachedDataStore) dataStore;
			// Registration must come before the delete and save calls so the store knows the
			// entity type.
			if (!cds.listEntityNames().contains(Contract.class.getName()))
				cds.registerEntity(Contract.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			// The diff is treated as the full list: all contracts are cleared first, and any
			// failure after this point is only printed, leaving a partial set with no outbox
			// message.
			dataStore.deleteMatching(new ObjectQuery(Contract.class, null));
			Enumeration cntn = response.getChildren();
			while (cntn.hasMoreElements()) {
				XmlElement el = (XmlElement) cntn.nextElement();
				if ("update".equals(el.getOperation())) {
					Contract cont = parseContract(el.getText());
					dataStore.save(cont);
					SinkerServer.logMessage("Вставлен договор c ID=" + cont.id);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void updateContractPayers(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника плательщиков по договорам");
		try {
			CachedDataStore cds = (CachedDataStore) referenceStore;
			if (!cds.listEntityNames().contains(ContractPayer.class.getName()))
				cds.registerEntity(ContractPayer.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			// Same full-replace rule for payers; a bad element stops the loop with the earlier
			// payers already saved.
			referenceStore.deleteMatching(new ObjectQuery(ContractPayer.class, null));
			Enumeration paysern = response.getChildren();
			while (paysern.hasMoreElements()) {
				XmlElement el = (XmlElement) paysern.nextElement();
				if ("update".equals(el.getOperation())) {
					ContractPayer pay = parseContractPayer(el.getText());
					referenceStore.save(pay);
					SinkerServer.logMessage("Вставлен плательщик " + pay.payer + " по договору c ID=" + pay.contractId);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void updateLoginInfo(XmlElement response) {
		// A null response or one with no children returns silently, so no start or result message
		// is pushed to the outbox for this update.
		if (response == null || response.childCount() == 0)
			return;
		// Only the first child is read as the diff; any further children of the response are
		// ignored.
		XmlElement diff = (XmlElement) response.getChildList().elementAt(0);
		SinkerServer.logMessage("Обновление справочника сеансов работы");
		outbox.push(ActionResult.ok("REQULoginInfo", Messages.get("RefreshLoginInfo")));
		try {
			CachedDataStore cds = (CachedDataStore) dataStore;
			if (!cds.listEntityNames().contains(LoginInfo.class.getName()))
				cds.registerEntity(LoginInfo.class.getName());
			// Counts only "insert" entries, so the total pushed at the end excludes "update"
			// entries; with 3 inserts and 2 updates it reports 3.
			int millionse = 0;
			if (!"diff".equals(diff.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			// Every stored LoginInfo is removed before the new list is read, so an exception
			// partway leaves only the entries saved so far.
			dataStore.deleteMatching(new ObjectQuery(LoginInfo.class, null));
			Enumeration evtn = diff.getChildren();
			while (evtn.hasMoreElements()) {
				XmlElement el = (XmlElement) evtn.nextElement();
				if ("update".equals(el.getOperation()) || "insert".equals(el.getOperation())) {
					LoginInfo li = parseLogin(el.getText());
					if ("insert".equals(el.getOperation())) {
						millionse++;
						// A rejected login pushes an error for its region, but the loop goes on
						// and the entry is still saved, so one response can yield several errors
						// followed by the count message.
						if (li.credentialType == 0 && !"1".equals(li.isAllowed))
							outbox.push(ActionResult.fail("REQULoginInfo", "ERR", Messages.get("Error"),
								Messages.get("NotAllowedLogin", li.region)));
					}
					dataStore.save(li);
					SinkerServer.logMessage("Вставлен сеанс работы от " + li.time);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
			outbox.push(ActionResult.fail("REQULoginInfo", "OK", Messages.get("LoginsCount", Integer.toString(millionse))));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("REQULoginInfo", "ERR", Messages.get("Error"), exp.getMessage()));
		}
	}

	private void updateSentMessageInfo(XmlElement response) {
		if (response == null || response.childCount() == 0)
			return;
		XmlElement diff = (XmlElement) response.getChildList().elementAt(0);
		SinkerServer.logMessage("Обновление статистики SMS-Банкинга");
		try {
			int numSent = 0;
			if (!"diff".equals(diff.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			Enumeration msn = diff.getChildren();
			while (msn.hasMoreElements()) {
				XmlElement el = (XmlElement) msn.nextElement();
				if ("update".equals(el.getOperation())) {
					SentMessageInfo smi = parseSentMessage(el.getText());
					ObjectQuery objQuery = new ObjectQuery(SentMessageInfo.class, "messageId=={0}").setParameter(0, smi.messageId);
					ObjectSet oset = dataStore.find(objQuery);
					// Upsert keyed by messageId: only new messages add to numSent, and updated
					// ones are not counted.
					if (oset.size() == 0) {
						dataStore.save(smi);
						numSent++;
						SinkerServer.logMessage("Вставлено сообщение ID" + smi.messageId + " от " + smi.externalStatusTime);
					} else {
						// Only the first match is overwritten; if duplicates share a messageId,
						// the rest keep their old data.
						dataStore.update(oset.getId(0), smi);
						SinkerServer.logMessage("Обновлено сообщение ID" + smi.messageId + " от " + smi.externalStatusTime);
					}
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
			outbox.push(ActionResult.fail("REQUSentMessageInfo", "OK", Messages.get("SentMessageCount", Integer.toString(numSent))));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("REQUSentMessageInfo", "ERR", Messages.get("Error"), exp.getMessage()));
		}
	}

	private void updateBudgetCalendar(XmlElement response){
		SinkerServer.logMessage("Обновление справочника с платежным календарем");
		outbox.push(ActionResult.ok("RESPUpdBudgetCalendar", Messages.get("RESPUpdBudgetCalendar")));
		try{
			CachedDataStore cds = (CachedDataStore) referenceStore;
			if(!cds.listEntityNames().contains(BudgetCalendar.class.getName()))
				cds.registerEntity(BudgetCalendar.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			// The calendar is replaced as a whole, and an error reports ERR after part of the new
			// entries are already stored.
			referenceStore.deleteMatching(new ObjectQuery(BudgetCalendar.class, null));
			Enumeration bcyy = response.getChildren();
			while(bcyy.hasMoreElements()){
				XmlElement el = (XmlElement) bcyy.nextElement();
				if ("update".equals(el.getOperation())) {
					BudgetCalendar bc = parseBudgetCalendar(el.getText());
					referenceStore.save(bc);
					SinkerServer.logMessage("Вставлен " + bc);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
			outbox.push(ActionResult.fail("RESPUpdBudgetCalendar", "OK", "OK"));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("RESPUpdBudgetCalendar", "ERR", Messages.get("Error"), exp.getMessage()));
		}

	}

	private void updateKeyInfo(XmlElement response){
		SinkerServer.logMessage("Обновление информации о ключах ЭП");
		try{
			CachedDataStore cds = (CachedDataStore) dataStore;
			if(!cds.listEntityNames().contains(KeyInfo.class.getName()))
				cds.registerEntity(KeyInfo.class.getName());
			if(!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.get("ServerRespError"));
			// Keys are replaced as a whole; errors are only logged and nothing is pushed to the
			// outbox.
			dataStore.deleteMatching(new ObjectQuery(KeyInfo.class, null));
			Enumeration keysnn = response.getChildren();
			while(keysnn.hasMoreElements()){
				XmlElement el = (XmlElement) keysnn.nextElement();
				if ("update".equals(el.getOperation())) {
					KeyInfo ki = parseKey(el.getText());
					dataStore.save(ki);
					SinkerServer.logMessage("Вставлен " + ki);
				} else
					throw new ServiceException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception exp) {
			SinkerServer.logError(exp);
		}
	}
}
