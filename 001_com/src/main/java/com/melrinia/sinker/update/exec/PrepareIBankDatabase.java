/*
 * Rebuilds the local iBank object database from an XML description, but only when db/ibank.xml is
 * present. doWork deletes any old iBank.odb, opens a DatabaseAdmin on that path and hands it to
 * createIBankDb. createIBankDb streams the XML and passes each recognised section to a handler,
 * which creates that section's schemas and stores one object per child element. createRefs reads
 * the RefsMetaInfo stored by createRefsMetaInfo, so the refsMetaInfo element must come before refs
 * in the XML. The XML file is deleted only after the database has been built, shrunk and closed.
 */
package com.melrinia.sinker.update.exec;

import com.google.gson.GsonBuilder;
import serial.CountersException;
import serial.ObjectDatabaseStore;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.google.gson.Gson;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.Table;
import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.update.scenario.ScenarioParser;
import com.melrinia.sinker.update.scenario.Scenarios;
import com.melrinia.util.log.TraceLog;
import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class PrepareIBankDatabase implements IAction {

	public PrepareIBankDatabase() {
	}

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {

		AppStore store = flow.getAppStore();
		TraceLog log = flow.getLog();
		log.write("Проверка необходимости конвертации базы iBank");
		// The XML description is what triggers the rebuild; without it the action returns
		// AR_CANCEL and touches nothing.
		File file = store.getAppFile("db/ibank.xml");

		if (file.exists()) {
			log.write("Найден файл с описанием базы. Начало конвертации базы iBank");
			File dbFile = store.getAppFile("db/iBank.odb");
			// The old database is removed first so the new one is built from scratch; if it cannot
			// be deleted, the action throws before any schema is created.
			if (dbFile.exists()) {
				if (!dbFile.delete())
					throw new RuntimeException("Невозможно удалить файл iBank.odb. "
							+ "Возможно этот файл удерживает другой процесс. Закройте все программы и перезапустите Офлайн-Банк");
			}
			// The admin opened here is closed by createIBankDb in its finally block, whether or
			// not the build succeeds.
			DatabaseAdmin dbAdmin = ObjectDatabaseStore.getDatabaseAdmin(dbFile.getPath());
			createIBankDb(dbAdmin, file, log);

			log.write("Удаление файла с описанием базы");
			// Reached only when createIBankDb returned normally; if the build threw, ibank.xml
			// stays in place and a later run of this action repeats the conversion.
			if (!file.delete()) {
				throw new RuntimeException("Невозможно удалить файл ibank.xml");
			}
			return new ActionResult(ActionResultState.AR_OK, "Новая база iBank.odb создана");
		}
		return new ActionResult(ActionResultState.AR_CANCEL, "Описание структуры базы не найдено, создание новой базы данных пропущено");
	}

	/**
	 * Each section handler is entered with the reader on its start tag and must leave it on the
	 * matching end tag, so this loop resumes after that section. dbAdmin.close() runs in the finally
	 * block even if parsing or a handler throws.
	 */
	private void createIBankDb(DatabaseAdmin dbAdmin, File file, TraceLog log) throws Exception {
		try {
			log.write("Создание схем и заполнение справочников");
			try (InputStream stream = new FileInputStream(file)) {
				dbAdmin.create();

				// The Rate schema is created regardless of the XML contents, and no handler in
				// this class stores Rate objects.
				dbAdmin.createSchema(Rate.class);

				XMLInputFactory f = XMLInputFactory.newInstance();
				// The reader is told not to resolve external entities referenced by the document.
				f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				// The input is decoded as windows-1251 as passed here.
				XMLStreamReader r = f.createXMLStreamReader(stream, "windows-1251");
				while (true) {
					// Element names not matched by the switch fall through without action, and
					// this loop then visits their children, matching each against the same names.
					int event = r.next();
					if (event == XMLStreamConstants.END_DOCUMENT) {
						break;
					}
					if (event == XMLStreamConstants.START_ELEMENT) {
						String localName = r.getLocalName();
						switch (localName) {
						case "refsMetaInfo":
							createRefsMetaInfo(dbAdmin, r);
							break;
						case "profile":
							createProfile(dbAdmin, r);
							break;
						case "refs":
							createRefs(dbAdmin, r);
							break;
						case "bics":
							createIBankBics(dbAdmin, r);
							break;
						case "properties":
							createSystemProperties(dbAdmin, r);
							break;
						case "web-texts":
							createWebTexts(dbAdmin, r);
							break;
						case "treasury-accounts":
							createTreasuryAccounts(dbAdmin, r);
							break;
						}
					}
				}

				log.write("Сжимаем базу (shrink)");
				// Shrink runs once, after every section has been stored and before the admin is
				// closed.
				dbAdmin.shrink();
			}
		} finally {
			dbAdmin.close();
		}
	}

	/**
	 * Reads only the attributes of the start tag and does not advance the reader. It stores a
	 * single RefsMetaInfo whose table holds the XML version and the local version.
	 */
	private void createRefsMetaInfo(DatabaseAdmin dbAdmin, XMLStreamReader r) throws IOException, CountersException {
		Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
		RefsMetaInfo refsMetaInfo = new RefsMetaInfo();
		refsMetaInfo.refs = new Table();
		refsMetaInfo.refs.set("OfflineVersion", attributes.get("version"));
		// The local version comes from the last version listed in the bundled update scenario, not
		// from the XML.
		refsMetaInfo.refs.set("OfflineLocalVersion", getLocalVersion());

		dbAdmin.createSchema(RefsMetaInfo.class);
		dbAdmin.store(refsMetaInfo);
	}

	/**
	 * Stores one Profile named $PROFILE whose content is the JSON
	 * {"common_profile":{"transport":{...}}}, built from the HOST, PORT, RSAPUBLICEXPONENT and
	 * RSAMODULUS attributes of the start tag.
	 */
	private void createProfile(DatabaseAdmin dbAdmin, XMLStreamReader r) throws CountersException {
		Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
		String host = attributes.get("HOST");
		String port = attributes.get("PORT");
		String e = attributes.get("RSAPUBLICEXPONENT");
		String n = attributes.get("RSAMODULUS");

		Map<String, Object> props = new HashMap<>();
		props.put("HOST", host);
		props.put("PORT", port);
		props.put("RSAPUBLICEXPONENT", e);
		props.put("RSAMODULUS", n);
		Map<String, Object> transport = new HashMap<>();
		transport.put("transport", props);
		Map<String, Object> commonProfile = new HashMap<>();
		commonProfile.put("common_profile", transport);

		Profile profile = new Profile();
		profile.setName("$PROFILE");
		profile.setContent(new Gson().toJson(commonProfile));

		dbAdmin.createSchema(Profile.class);
		dbAdmin.store(profile);
	}

	/**
	 * Creates the schemas for all six reference types, then dispatches each subsection to its fill
	 * method. While doing so it records the version attributes of the currency, banks and swift
	 * subsections in the stored RefsMetaInfo, then writes that object back by key.
	 */
	private void createRefs(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		dbAdmin.createSchema(CountryInfo.class);
		dbAdmin.createSchema(CurrencyInfo.class);
		dbAdmin.createSchema(ClearingCurrencyInfo.class);
		dbAdmin.createSchema(RussianSWIFTInfo.class);
		dbAdmin.createSchema(SWIFTInfo.class);
		dbAdmin.createSchema(CBCInfo.class);
		// Moves to the first child start tag, or straight to the refs end tag if the section is
		// empty, in which case the loop body never runs.
		r.nextTag();
		ObjectQuery objectQuery = new ObjectQuery(RefsMetaInfo.class, null);
		SortableObjectSet set = dbAdmin.query(objectQuery);
		// Takes the first RefsMetaInfo stored in the database, which exists only if
		// createRefsMetaInfo ran earlier.
		RefsMetaInfo refsMetaInfo = (RefsMetaInfo) set.getObject(0);
		while (!"refs".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				String localName = r.getLocalName();
				// The attributes are captured before the fill call because each fill method moves
				// the reader off this start tag.
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				if ("countries".equals(localName)) {
					fillCountries(dbAdmin, r);
				} else if ("currency".equals(localName)) {
					fillCurrency(dbAdmin, r);
					refsMetaInfo.refs.set("currency", attributes.get("version"));
				} else if ("clearing_currency".equals(localName)) {
					fillClearingCurrency(dbAdmin, r);
				} else if ("banks".equals(localName)) {
					fillRussianSwift(dbAdmin, r);
					refsMetaInfo.refs.set("ru_swift", attributes.get("version"));
				} else if ("swift".equals(localName)) {
					fillSwift(dbAdmin, r);
					refsMetaInfo.refs.set("swift", attributes.get("version"));
				} else if ("kbk".equals(localName)) {
					fillCbc(dbAdmin, r);
				}
			}
			r.nextTag();
		}
		// Saves the versions collected above over the stored object, using the key from the same
		// query.
		dbAdmin.update(set.getKey(0), refsMetaInfo);
	}

	/**
	 * Stores one iBankBIC for each child start tag. The child end tags are also visited by nextTag
	 * but are skipped by the START_ELEMENT check; the sibling loops below work the same way.
	 */
	private void createIBankBics(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		dbAdmin.createSchema(iBankBIC.class);
		r.nextTag();
		// The loop stops when the reader reaches an element named like the section, which is the
		// section's end tag.
		while (!"bics".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				iBankBIC ibankBic = new iBankBIC();
				ibankBic.branchId = attributes.get("branchId");
				ibankBic.bic = attributes.get("bic");
				ibankBic.name = attributes.get("name");

				dbAdmin.store(ibankBic);
			}
			r.nextTag();
		}
	}

	/**
	 * Turns each child start tag into one SystemProperty holding the child's name and value
	 * attributes.
	 */
	private void createSystemProperties(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		dbAdmin.createSchema(SystemProperty.class);
		r.nextTag();
		while (!"properties".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				SystemProperty property = new SystemProperty();
				property.name = attributes.get("name");
				property.value = attributes.get("value");

				dbAdmin.store(property);
			}
			r.nextTag();
		}
	}

	/**
	 * Maps each child's country attribute to name and eng_name to name_latin, along with code and
	 * iso_code.
	 */
	private void fillCountries(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"countries".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				CountryInfo countryInfo = new CountryInfo();
				countryInfo.code = attributes.get("code");
				countryInfo.name = attributes.get("country");
				countryInfo.name_latin = attributes.get("eng_name");
				countryInfo.ziso_code = attributes.get("iso_code");
				dbAdmin.store(countryInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * The decimals and state attributes are parsed as integers, so a missing or non-numeric value
	 * throws and aborts the whole build.
	 */
	private void fillCurrency(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"currency".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				CurrencyInfo currencyInfo = new CurrencyInfo();
				currencyInfo.iso_code = attributes.get("currency");
				currencyInfo.num_code = attributes.get("code_currency");
				currencyInfo.name = attributes.get("name");
				currencyInfo.nameR = attributes.get("namer");
				currencyInfo.nameV = attributes.get("namev");
				currencyInfo.nameP = attributes.get("namep");
				currencyInfo.decimals = Integer.parseInt(attributes.get("decimals"));
				currencyInfo.zState = Integer.parseInt(attributes.get("state"));
				dbAdmin.store(currencyInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * Each child becomes one ClearingCurrencyInfo built from its code_currency and name
	 * attributes.
	 */
	private void fillClearingCurrency(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"clearing_currency".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				ClearingCurrencyInfo clearingCurrencyInfo = new ClearingCurrencyInfo();
				clearingCurrencyInfo.code = attributes.get("code_currency");
				clearingCurrencyInfo.name = attributes.get("name");
				dbAdmin.store(clearingCurrencyInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * The banks subsection fills RussianSWIFTInfo. The state and is_federal_treasury attributes
	 * must be integers, or parsing throws and the build stops.
	 */
	private void fillRussianSwift(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"banks".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				RussianSWIFTInfo russianSWIFTInfo = new RussianSWIFTInfo();
				russianSWIFTInfo.bic = attributes.get("bik");
				russianSWIFTInfo.account = attributes.get("bill_corr");
				russianSWIFTInfo.city = attributes.get("city");
				russianSWIFTInfo.name = attributes.get("bank_name");
				russianSWIFTInfo.regn = attributes.get("regn");
				russianSWIFTInfo.zState = Integer.parseInt(attributes.get("state"));
				russianSWIFTInfo.zz0FederalTreasury = Integer.parseInt(attributes.get("is_federal_treasury"));
				russianSWIFTInfo.zz1ParticipantName = attributes.get("participant_name");
				dbAdmin.store(russianSWIFTInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * Each child becomes one SWIFTInfo holding bic, name, city, address and country_code.
	 */
	private void fillSwift(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"swift".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				SWIFTInfo swiftInfo = new SWIFTInfo();
				swiftInfo.bic = attributes.get("bic");
				swiftInfo.name = attributes.get("name");
				swiftInfo.city = attributes.get("city");
				swiftInfo.address = attributes.get("address");
				swiftInfo.country_code = attributes.get("country_code");
				dbAdmin.store(swiftInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * Each child becomes one CBCInfo, with its kbk attribute copied to the cbc field.
	 */
	private void fillCbc(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		r.nextTag();
		while (!"kbk".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				CBCInfo cbcInfo = new CBCInfo();
				cbcInfo.cbc = attributes.get("kbk");
				cbcInfo.description = attributes.get("description");
				dbAdmin.store(cbcInfo);
			}
			r.nextTag();
		}
	}

	/**
	 * Parses the update scenario resource and returns its last version as text, which
	 * createRefsMetaInfo stores as OfflineLocalVersion.
	 */
	private String getLocalVersion() throws IOException {
		ScenarioParser parser = new ScenarioParser();
		Scenarios scenarios = parser.parseSenarios("/com/melrinia/sinker/update/update.xml", ScenarioParser.class);
		return String.valueOf(scenarios.getLastVersion());
	}

	/**
	 * Stores a single WebTexts object rather than one object per child. Every child's attribute
	 * map goes into one pretty-printed JSON array, so two children give [{...},{...}] and an empty
	 * section gives [].
	 */
	private void createWebTexts(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		dbAdmin.createSchema(WebTexts.class);
		r.nextTag();
		List<Map<String, String>> list = new ArrayList<>();
		while (!"web-texts".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				list.add(attributes);
			}
			r.nextTag();
		}

		WebTexts texts = new WebTexts();
		GsonBuilder command = new GsonBuilder();
		command.setPrettyPrinting();
		texts.data = command.create().toJson(list);

		dbAdmin.store(texts);
	}

	/**
	 * Each child becomes one TreasuryAccount built from accountNumber, bankBic, bankName and bic.
	 */
	private void createTreasuryAccounts(DatabaseAdmin dbAdmin, XMLStreamReader r) throws Exception {
		dbAdmin.createSchema(TreasuryAccount.class);
		r.nextTag();
		while (!"treasury-accounts".equals(r.getLocalName())) {
			if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
				Map<String, String> attributes = UpdateUtils.getAttributesMap(r);
				TreasuryAccount treasuryAccount = new TreasuryAccount();
				treasuryAccount.accountNumber = attributes.get("accountNumber");
				treasuryAccount.bankBic = attributes.get("bankBic");
				treasuryAccount.bankName = attributes.get("bankName");
				treasuryAccount.bic = attributes.get("bic");
				dbAdmin.store(treasuryAccount);
			}
			r.nextTag();
		}
	}

}
