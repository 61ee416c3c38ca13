/*
 * Updates the application database and each client database by dropping a fixed list of schemas,
 * deleting status-27 documents that belong to another client, and rewriting XML-stored profile,
 * investment and client records as JSON. doWork calls convertDb, which opens each database file in
 * its own transaction, runs the steps in a fixed order and ORs their boolean results. The action
 * reports OK if any step changed something and CANCEL otherwise. Each transaction is committed in
 * a finally block, so work done before an exception is still committed, and CountersException is
 * rethrown as RuntimeException.
 */
package com.melrinia.sinker.update.exec;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import serial.CounterStore;
import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.ClientInfoTransformer;
import com.melrinia.pc_banking.engine.InvestmentInfoTransformer;
import com.melrinia.pc_banking.engine.ProfileInfoTransformer;
import com.melrinia.sinker.core.Acc2StructPay;
import com.melrinia.sinker.core.BeneficiarInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientRefsRegistry;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.DefaultAccountsInfo;
import com.melrinia.sinker.core.DefaultBanksInfo;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.OperationItem;
import com.melrinia.sinker.core.OperationItemNew;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.RecipientInfo;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.core.StructPay;
import com.melrinia.sinker.core.StructPayRefs;
import com.melrinia.sinker.core.StructPayVersions;
import com.melrinia.sinker.core.TranslateInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;
import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.util.List;

public class PrepareDbV1Action implements IAction {
	/**
	 * The same name is resolved under "db/" through the app store to test existence, and passed
	 * bare to DatabaseManager to open the store.
	 */
	private static final String IBANK_DB_FILENAME = "iBank.odb";

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		log.write("Начало конвертации файлов БД");
		// True only when at least one step reported a change in some database; it selects between
		// the OK and CANCEL results.
		boolean needRestartServer = convertDb(flow.getAppStore(), log);
		log.write("Конец конвертации файлов БД");
		return needRestartServer ? 
				new ActionResult(ActionResultState.AR_OK, "База приложения обновлена") 
				: new ActionResult(ActionResultState.AR_CANCEL, "Обновление базы приложения не требуется");
	}
	
	private boolean convertDb(AppStore appStore, TraceLog log) {
		boolean ret = false;
		File iBankDb = appStore.getAppFile("db/" + IBANK_DB_FILENAME);
		if (iBankDb.exists()) {
			// The application database is skipped entirely when its file is absent; client
			// databases are still processed.
			ret |= convertIbankDb(log);
		}

		// A null array is treated as having no client databases, so nothing is logged or
		// converted.
		File[] dbList = UpdateUtils.getClientDbFiles(appStore);
		if (dbList != null) {
			log.write("Найдено " + dbList.length + " файлов клиентских БД.");

			for (File db : dbList) {
				String dbFileName = db.getName();
				// The non-short-circuit |= makes every client database run even after an earlier
				// one already returned true.
				ret |= convertClientDb(dbFileName, log);
			}
		}
		return ret;
	}

	private boolean convertIbankDb(TraceLog log) {
		 log.write("Начало конвертации " + IBANK_DB_FILENAME);		 
		 try {
			 CounterStore store = DatabaseManager.getDatabase(IBANK_DB_FILENAME);
			 boolean ret = false;
			 try {
				 store.beginTransaction();
				 IJeevesDao iBankDao = DaoFactory.createDao(IJeevesDao.class, store);
				 ret |= deleteSchemaIfExist(TranslateInfo.class, iBankDao, log);
				 ret |= convertProfile(iBankDao, "common_profile", log);			 
			 }
			 finally {
				 // Runs on both success and exception, so a step that throws still leaves the
				 // earlier steps' changes committed before the exception propagates.
				 store.commit();
				 log.write("Закрытие: " + IBANK_DB_FILENAME);
			 }
			 log.write("Конец конвертации " + IBANK_DB_FILENAME);
			 return ret;
		 }
		 catch (CountersException e) {
			 // The unchecked exception leaves convertDb uncaught, so no later database is
			 // processed.
			 throw new RuntimeException("Ошибка при конвертации " + IBANK_DB_FILENAME, e);
		 }
	}
	
	private boolean convertClientDb(String dbFileName, TraceLog log) {
		log.write("Начало конвертации " + dbFileName);		 
		 try {
			 DatabaseAdmin admin = DatabaseManager.getDatabaseAdmin(dbFileName);
			 boolean ret = false;
			 try {
				 admin.beginTransaction();
				 IJeevesDao clientDao = DaoFactory.createDao(IJeevesDao.class, admin);
				ret |= deleteSchemaIfExist(TranslateInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(StructPay.class, clientDao, log);
				ret |= deleteSchemaIfExist(StructPayRefs.class, clientDao, log);
			 	ret |= deleteSchemaIfExist(StructPayVersions.class, clientDao, log);
				ret |= deleteSchemaIfExist(Acc2StructPay.class, clientDao, log);
				ret |= deleteSchemaIfExist(ClientRefsRegistry.class, clientDao, log);
			 	ret |= deleteSchemaIfExist(Operation.class, clientDao, log);
			 	ret |= deleteSchemaIfExist(OperationItem.class, clientDao, log);
				ret |= deleteSchemaIfExist(OperationItemNew.class, clientDao, log);
			 	ret |= deleteSchemaIfExist(RecipientInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(BeneficiarInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(DefaultAccountsInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(DefaultBanksInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(StaffInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(StaffCardsInfo.class, clientDao, log);
				ret |= deleteSchemaIfExist(CountryInfo.class, clientDao, log);
				// The client code is the file name minus its last four characters, e.g.
				// "12345.odb" gives "12345", which must parse as a long.
				ret |= removeMulticlientPatterns(clientDao, dbFileName.substring(0, dbFileName.length() - 4), log);
			 	// Runs after all schema deletions and the template removal, in the same
			 	// transaction.
			 	ret |= convertProfile(clientDao, "profile", log);
		     	ret |= convertInvestmentInfo(clientDao, log);
		     	ret |= convertClientInfo(clientDao, log);
			 }
			 finally {
				 admin.commit();
				 log.write("Закрытие: " + dbFileName);
			 }
			 log.write("Конец конвертации " + dbFileName);
			 return ret;
		 }
		 catch (CountersException e) {
			 throw new RuntimeException("Ошибка при конвертировании " + dbFileName, e);
		 }
	}
	
	/**
	 * Удаляет шаблоны (status == 27), владелец которых - другой клиент.
	 */
	private boolean removeMulticlientPatterns(IJeevesDao dao, String clientCode, TraceLog log) throws CountersException {
		ObjectQuery query;
		try {
			// Selects documents with status 27 whose zOwnerId differs from the client code; {0} is
			// filled with the parsed Long. A non-numeric code throws NumberFormatException, which
			// this catch does not handle.
			query = new ObjectQuery(PersistentDocument.class, "status == 27 && zOwnerId != {0}", Long.valueOf(clientCode));
		} catch (DocSyncException e) {
			throw new CountersException(e.getMessage(), e);
		}
		CounterStore db = dao.getDatabase();
		// The matching set is loaded once, each document's external ID is removed from the id map,
		// and the page is saved with the same query only when at least one match existed.
		SortableObjectSet set = db.getPage(query);
		int count = set.size();
		if (count > 0) {
			log.write("Удаление шаблонов мультиклиента: " + clientCode + ".odb");
			for (int i = 0; i < count; i++) {
				PersistentDocument doc = (PersistentDocument) set.getObject(i);
				dao.deleteIdMapClass(doc.getExternalID());
			}
			db.savePage(query);
			return true;
		}
		return false;
	}

	private boolean convertProfile (IJeevesDao dao, String profileName , TraceLog log) throws CountersException {
		Profile profile = dao.load(Profile.class);
		if (profile != null) {
			String xml = profile.getContent();
			// Content starting with '<' is treated as XML, and anything else as already converted,
			// so repeated runs leave JSON untouched. Empty content makes charAt(0) throw.
			boolean needConvert = '<' == xml.charAt(0);
			if (needConvert) {
				log.write("Конвертируем " + profileName);
				profile.setContent(ProfileInfoTransformer.profileXmlToJson(xml));
				// The result of updateOrm becomes this step's result, so a conversion counts as a
				// change only if the store reports the update.
				return dao.updateOrm(profile);
			}
		}
		return false;
	}

	private boolean convertInvestmentInfo(IJeevesDao dao, TraceLog log) throws CountersException {
		boolean ret = false;
		List<InvestmentInfo> iiList = dao.list(InvestmentInfo.class);
		for (InvestmentInfo ii : iiList) {
			// The same first-character test runs per record. The method returns true if any
			// record's update was reported, even when others were already JSON.
			boolean needConvert = '<' == ii.xml.charAt(0);
			if (needConvert) {
				log.write("Конвертируем investment_info");
				ii.xml = InvestmentInfoTransformer.investmentXmlToJson(ii.xml);
				ret |= dao.updateOrm(ii);
			}

		}
		return ret;
	}

	private boolean convertClientInfo(IJeevesDao dao, TraceLog log) throws CountersException {
		boolean ret = false;
		List<ClientInfo> ciList = dao.list(ClientInfo.class);
		for (ClientInfo ci : ciList) {
			// Same test on the content field. For example, three records, one XML, yield one
			// transform and one update.
			boolean needConvert = '<' == ci.content.charAt(0);
			if (needConvert) {
				log.write("Конвертируем client_info");
				ci.content = ClientInfoTransformer.clientXmlToJson(ci.content);
				ret |= dao.updateOrm(ci);
			}

		}
		return ret;
	}

	private boolean deleteSchemaIfExist(Class<?> clazz, IJeevesDao dao, TraceLog log) throws CountersException {
		// Returns true only when the schema existed and was deleted, so an absent schema does not
		// count as a change.
		boolean exists = dao.existsSchema(clazz);
		if (!exists) {
			return false;
		}
		dao.deleteSchema(clazz);
		log.write("Удалена схема " + clazz.getName());
		return true;
	}
}
