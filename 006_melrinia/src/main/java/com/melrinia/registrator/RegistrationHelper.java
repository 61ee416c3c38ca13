/*
 * Runs the server side of registration: most public steps build gzip-format request properties,
 * send a record or XML key data through sendRequest, and write the answer into the Scenario
 * singleton, the AppContext sections or the stored private key. State is shared through static
 * fields and singletons. The key id lands in scenario param "0" when a key record is saved, and
 * saveAccounts, saveCards and saveClientRecord copy it into their records, so the key step must
 * run first. Failed requests show an error dialog and then surface as IllegalArgumentException.
 */
package com.melrinia.registrator;

import com.melrinia.common.AppContext;
import com.melrinia.support.BankUtils;
import com.melrinia.common.ContextNode;
import com.melrinia.common.ContextSection;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.support.ServerConnection;
import com.melrinia.util.XmlElement;
import com.melrinia.awtx.ListItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.ResourceData;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Helper class for the registration scenario. It sends key, certificate, client, account
 * and card records to the server and applies the server responses to the scenario.
 */
public final class RegistrationHelper {
	/**
	 * Request ids used as the action for the certificate check, certificate import, key import
	 * into the key table and record saving.
	 */
	private static String CHECK_CERT_ACTION = "CHECK_CERT";
	private static String IMPORT_CERT_ACTION = "IMPORT_CERT";
	private static String IMPORT_KEY_ACTION = "IMPORT_KEY_IN_KEYS";
	private static String SAVE_RECORD_ACTION = "SAVE_RECORD";
	/**
	 * Request id for registerClientByKey; it stays null until setKeyManagerAction runs.
	 */
	private static String keyManagerAction;
	/**
	 * Parameter name under which fetchResource sends the locale; Properties rejects a null key, so
	 * setLocaleProperty must run first.
	 */
	private static String localeProperty;
	/**
	 * Used only through the synchronized formatDate, because SimpleDateFormat keeps mutable state
	 * and is not thread-safe.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	
	private static DefaultContent cachedContent;

	public static DefaultContent getCachedContent() {
		return cachedContent;
	}

	private RegistrationHelper() {

	}

	/**
	 * Loads the preference params of the signature algorithm from the server.
	 * @return decoded params or null if the server did not return them
	 */
	public static byte[] loadPrefParams() {
		Properties p = new Properties();
		p.put("Format", "gzip");
		DefaultContent content = new DefaultContent("pref_params");
		content.add("algorithm", "DSTU 4145-2002");
		
		byte[] ret = null;
		// The query result only gates the request: when it is null nothing is sent and the method
		// returns null.
		if (ServerConnection.getInstance().query("PREF_PARAMS", p) != null) {
			Response response = sendRequest("PREF_PARAMS", p, content, "save_client_error");
			Properties binParams = (Properties) response.value;
			// Params are taken only when present and marked executed; a missing "executed" parses
			// as false. The hex text becomes bytes through BankUtils.fromHex.
			if (binParams.containsKey("params") && Boolean.parseBoolean(binParams.getProperty("executed"))) {
				String sigParamsStringRepr = binParams.getProperty("params");
				ret = BankUtils.fromHex(sigParamsStringRepr);
			}
		}
		return ret;
	}

	/**
	 * Saves the key record on the server, applies the server date and,
	 * if the key storage is a file, stores the registered private key.
	 * 
	 *  @param content Content for key record.
	 */
	public static void initKeyRecord(DefaultContent content) {
		// Null content, or content that already holds a value in "0", is left alone and nothing is
		// sent.
		if (content == null || content.getValue("0") != null)
			return;
		Scenario scenario = Scenario.getInstance();
		content.remove("1");
		content.remove("24");
		Properties p = createTableProperties("key_table");
		Response r = sendRequest(SAVE_RECORD_ACTION, p, content, "save_key_error");
		Properties props = (Properties) r.value;
		// The response gives the new key id, the system id and name, and the server date as epoch
		// milliseconds for applyCurrentDate.
		String key_id = props.getProperty("id");
		String system_id = props.getProperty("ibank.system.id");
		String currentDate = props.getProperty("current.date");

		applyCurrentDate(currentDate);
		AppContext.getInstance().getSection("init").getNode("props").setValue(
				"ibank.system.id", system_id, "text/plain");
		String system_name = props.getProperty("ibank.system.name");
		// Later steps read this key id from param "0" to link their records to the key.
		scenario.setParam("0", key_id);

		// Only file storage gets the alias, date and new password written into the private key
		// before it is stored.
		if(KeyStorageHelper.getInstance().getKeyStorage().isFile())
			storePrivateKey(key_id, system_id, system_name);
	}
	
	/**
	 * Saves the key record on the server and stores the registration data in the private key.
	 * If the client info requests it, the key is then imported into the key table.
	 *  
	 *  @param content Content for key record.
	 */
	public static void initKeyRecordWithClientCheck(DefaultContent content) {
		// Same save as initKeyRecord, but the ids are written into the private key for any storage
		// type, without alias, date or password changes.
		if (content == null || content.getValue("0") != null)
			return;
		Scenario scenario = Scenario.getInstance();
		content.remove("1");
		content.remove("24");
		Properties p = createTableProperties("key_table");
		Response r = sendRequest(SAVE_RECORD_ACTION, p, content,"save_key_error");
		Properties props = (Properties) r.value;
		String key_id = props.getProperty("id");
		String system_id = props.getProperty("ibank.system.id");
		String currentDate = props.getProperty("current.date");

		applyCurrentDate(currentDate);
		AppContext.getInstance().getSection("init").getNode("props").setValue(
				"ibank.system.id", system_id, "text/plain");
		String system_name = props.getProperty("ibank.system.name");
		scenario.setParam("0", key_id);
		storeKeyRegistration(key_id, system_id, system_name);
		
		// The import runs only when createKeyFromClient holds Boolean true; null or false skip it.
		// It sends the key id set just above.
		ContextNode root = getClientInfo();
		Boolean willImport = (Boolean)root.getValue("createKeyFromClient");
		if ( willImport != null && willImport == true)
			importKeyFromTable();
	}
	
	/**
	 * Imports the certificate record on the server.
	 */
	public static void importCertRecord(DefaultContent content) {
		// The response is not read, but a failed send still throws through sendRequest.
		if (content == null || content.getValue("0") != null)
		return;

		Properties p = createTableProperties("cert_table");
		sendRequest(IMPORT_CERT_ACTION, p, content, "save_key_error");
	}
	
	/**
	 * Expects epoch milliseconds as text, e.g. "0" sets the scenario date to the epoch start and
	 * param "1" to 01.01.1970 when the default zone is UTC; a null or non-numeric string throws
	 * NumberFormatException.
	 */
	private static void applyCurrentDate(String currentDate)
	{
		Scenario scenario = Scenario.getInstance();
		scenario.setDate(new Date(Long.parseLong(currentDate)));
		scenario.setParam("1", formatDate(scenario.getDate()));
	}

	/**
	 * Clears and resets params, copies props 1 to 7 and 11 to 22 as initial params, then sets
	 * params 8 to 11 directly; param 7 ends up with prop 23, not prop 7.
	 */
	private static void loadClientParams(Properties props) {
		Scenario scenario = Scenario.getInstance();
		scenario.clearParams();
		scenario.resetParams();
		for (int i = 1; i <= 7; i++)
			scenario.setInitialParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		for (int i = 11; i <= 22; i++)
			scenario.setInitialParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		scenario.setParam("7", props.getProperty("23"));
		for (int i = 8; i <= 11; i++)
			scenario.setParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		scenario.setParam("24", props.getProperty("24"));
	}

	/**
	 * A dialog appears when the send throws (localized errorMessage) or returns an Exception (its
	 * own message); both cases then throw IllegalArgumentException with errorMessage, so callers
	 * never receive null.
	 */
	private static Response sendRequest(String rid, Properties params, Object content, String errorMessage){
		Response r = null;
		try {
			r = ServerConnection.getInstance().send(new RequestContext(null, rid,
					params, content));
			if (r.value instanceof Exception) {
				MessageDialogs.showError(Scenario.getInstance().getMessage("error"), ((Exception) r.value).getMessage());
				r = null;
			}
		} catch (Exception e) {
			MessageDialogs.showError(Scenario.getInstance().getMessage("error"), Scenario.getInstance().getMessage(errorMessage));
			e.printStackTrace();
		}
		if (r == null)
			throw new IllegalArgumentException(errorMessage);
		return r;
	}

	/**
	 * Store accounts for client.
	 * 
	 * @param content Content for all account.
	 */
	public static void saveAccounts(DefaultContent[] content) {
		// Only the first record's "0" is checked; if it is set, the whole array is skipped.
		if (content == null || content.length <= 0 || content[0].getValue("0") != null)
			return;
		Scenario scenario = Scenario.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		Properties p = createTableProperties("account_table");
		for (int i = 0; i < content.length; ++i) {
			// Each account gets the key id, today's date in "3" and the fixed values in "6" and
			// "8". Records are sent one by one, so a failure leaves the later ones unsent.
			content[i].set("0", scenario.getParam("0"));
			content[i].set("3", df.format(new Date()));
			content[i].set("6", "1");
			content[i].set("8", "2");
			// reference value should be stored
			ListItem it = (ListItem)content[i].getFieldValue("1");
			content[i].set("1", (String)it.getReference());
			sendRequest(SAVE_RECORD_ACTION, p, content[i], "save_acc_error");
		}
	}

	/**
	 * Save client to base.
	 * 
	 * @param content Content for client.
	 */
	public static void saveClientRecord(DefaultContent content) {
		if (content == null || content.getValue("0") != null)
			return;
		
		Scenario scenario = Scenario.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		Properties p = createTableProperties("client_table");
		// The date field's name comes from the session property date_input; its value is the
		// scenario date set by applyCurrentDate.
		content.set(ClientSession.getProperty("date_input"), df.format(scenario.getDate()));
		// In client mode field 11 drops by one, e.g. "5" becomes "4"; non-numeric text throws
		// NumberFormatException.
		if (ClientSession.isMode("client") && content.getValue("11") != null)
			content.set("11", String.valueOf(Integer.parseInt(content.getValue("11")) - 1));
		String id = scenario.getParam("0");
		p.put("IDD", id);
		content.set("0", id);
		// Outside employee mode and only in the scenarioPki scenario, field 2 gets fields 16, 17
		// and 18 joined with ", ".
		if (!ClientSession.isMode("employee") && "scenarioPki".equalsIgnoreCase(scenario.getScenarioName())) {
			String cert_data = content.getValue("16") + ", " + content.getValue("17") + ", " + content.getValue("18");
			// Only field 16 is cut by the excess. Example: field 16 of 180 characters with 17 and
			// 18 of 20 each gives 224; cutAt is 24, field 16 keeps 156 and the result is exactly
			// 200.
			if (cert_data.length() > 200) {
				int cutAt = cert_data.length() - 200;
				String temp = content.getValue("16");
				cert_data = temp.substring(0, temp.length() - cutAt) + 
							", " + content.getValue("17") + ", " + content.getValue("18");
			}
			content.set("2", cert_data);
		}
		sendRequest(SAVE_RECORD_ACTION, p, content, "save_client_error");
	}
	
	/**
	 * Save bank credit cards of client.
	 * 
	 * @param content Content for all cards.
	 */
	public static void saveCards(DefaultContent content[])
	{
		// Cards are sent only in pclient mode, with the same checks as saveAccounts; each card
		// gets the key id in "0".
		if(content != null && content.length > 0 && content[0].getValue("0") == null && ClientSession.isMode("pclient"))
		{
			Scenario scenario = Scenario.getInstance();
			Properties p = createTableProperties("cards_table");
			for(int i = 0; i < content.length; i++)
			{
				content[i].set("0", scenario.getParam("0"));
				sendRequest(SAVE_RECORD_ACTION, p, content[i], "save_card_error");
			}

		}
	}
	
	/**
	 * Applies the registration params for the current mode while no key id is set.
	 * 
	 * @param props params received from the server
	 */
	public static void applyParamsByRole(Properties props)
	{
		Scenario scenario = Scenario.getInstance();
		// The nested if wraps the whole mode chain: nothing loads once param "0" holds a key id,
		// and a mode other than these three loads nothing.
		if(scenario.getParam("0") == null)
		if(ClientSession.isMode("client"))
			loadClientParams(props);
		else if(ClientSession.isMode("employee"))
			loadEmployeeParams(props);
		else if(ClientSession.isMode("pclient"))
			loadPclientParams(props);		
	}
	
	/**
	 * Unlike the other loaders, this keeps existing params and sets only initial params 1, 2 and 4
	 * plus param 7 from prop 23.
	 */
	private static void loadEmployeeParams(Properties props)
	{
		Scenario scenario = Scenario.getInstance();
		scenario.setInitialParam("1", props.getProperty("1"));
		scenario.setInitialParam("2", props.getProperty("2"));
		scenario.setInitialParam("4", props.getProperty("4"));
		scenario.setParam("7", props.getProperty("23"));
	}
	
	/**
	 * Clears and resets params, copies props 1 to 3, 11 to 14, 17 to 19 and 21 as initial params,
	 * and takes param 7 from prop 23.
	 */
	private static void loadPclientParams(Properties props)
	{
		Scenario scenario = Scenario.getInstance();
		scenario.clearParams();
		scenario.resetParams();
		for(int i = 1; i <= 3; i++)
			scenario.setInitialParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		for(int i = 11; i <= 14; i++)
			scenario.setInitialParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		for(int i = 17; i <= 19; i++)
			scenario.setInitialParam(String.valueOf(i), props.getProperty(String.valueOf(i)));
		scenario.setInitialParam("21", props.getProperty("21"));
		scenario.setParam("7", props.getProperty("23"));
	}

	/**
	 * Creates the clientInfo section and its client node on first use, so later calls get the same
	 * node back.
	 */
	public static ContextNode getClientInfo() {
		AppContext context = AppContext.getInstance();
		ContextSection section = context.getSection("clientInfo");
		if (section == null) {
			section = new ContextSection("clientInfo");
			context.addSection(section);
		}
		ContextNode root = section.getNode("client");
		if (root == null) {
			root = new ContextNode("client", new ResourceData());
			section.add(root);
		}
		return root;
	}

	public static Object getInitProperty(String key) {
		Object ret = AppContext.getInstance().getSection("init").getNode(
				"props").getValue(key);
		return ret == null ? "" : ret;
	}
	
	/**
	 * Alias and password come from the client info node; changePassword gets null as the old
	 * password.
	 */
	private static void storePrivateKey(String key_id, String system_id, String system_name) {
		Scenario scenario = Scenario.getInstance();
		ContextNode root = getClientInfo();
		PrivateKey pk = CryptoHelper.getPrivateKey();
		pk.setName((String) root.getValue("key_alias"));
		pk.setKeypairId(Long.valueOf(key_id));
		pk.setSystemId(Integer.parseInt(system_id));
		pk.setSystemName(system_name);
		pk.setDate(scenario.getDate());
		pk.changePassword(null, ((String) root.getValue("key_password")).toCharArray());
		pk.store();
	}
	
	private static void storeKeyRegistration(String key_id, String system_id, String system_name)
	{
		PrivateKey pk = CryptoHelper.getPrivateKey();
		pk.setKeypairId(Long.valueOf(key_id));
		pk.setSystemId(Integer.parseInt(system_id));
		pk.setSystemName(system_name);
		pk.store();
	}
	
	private static synchronized String formatDate(Date date)
	{
		return DATE_FORMAT.format(date);
	}
	
	/**
	 * A null appName falls back to the session app_name property. A returned Exception becomes an
	 * IllegalArgumentException without any dialog.
	 */
	public static ResourceData fetchResource(String appName, String rid) {
		AppContext context = AppContext.getInstance();
		ContextNode root = context.getSection("init").getNode("locale");
		Properties params = new Properties();
		if (appName == null)
			appName = ClientSession.getProperty("app_name");
		params.put("APP_NAME", appName);
		params.put("RID", rid);
		params.put(localeProperty, root.getValue("current"));
		RequestContext request = new RequestContext(null, "GET_RESOURCE",
				params, null);
		Response resp = ServerConnection.getInstance().send(request);
		if (resp.value instanceof Exception)
			throw new IllegalArgumentException("Ошибка при загрузке ресурсов.");
		return (ResourceData) resp.value;
	}
	
	/**
	 * Load banks' branches
	 */
	public static void loadBankBranches() {
		// Loads fields 0, 1 and 3 filtered by [4]==NULL; a failure shows a dialog and rethrows as
		// IllegalArgumentException.
		try {
		loadThesaurus("bank_branches", "0;1;3", "[4]==NULL");
		} catch (Exception e) {
			MessageDialogs.showError(Scenario.getInstance().getMessage("error"),
			Scenario.getInstance().getMessage("error_given_info"));
			throw new IllegalArgumentException("error_given_info");
		}
	}
	
	/**
	 * Loads countries' names.
	 */
	public static void loadCountries() {
		try {
			loadThesaurus("country", "0;1", null);
		} catch (Exception e) {
			MessageDialogs.showError(Scenario.getInstance().getMessage("error"),
					Scenario.getInstance().getMessage("error_given_info"));
			throw new IllegalArgumentException("error_given_info");
		}
	}
	
	/**
	 * The table is sent as SID with a "1." prefix, e.g. "1.country". The answer is cast to a
	 * ContextSection and added to the AppContext; any failure, a bad cast included, becomes
	 * IllegalArgumentException.
	 */
	private static void loadThesaurus(String table, String fields, String query) {
		AppContext context = AppContext.getInstance();
		Properties p = new Properties();
		p.put("Format", "gzip");
		p.put("SID", "1." + table);
		p.put("FIELDS", fields);
		if(query != null)
			p.put("QUERY", query);
		Response response = null;
		try {
			response = ServerConnection.getInstance().send(new RequestContext(null,
					"GET_THESAURUS", p, null));
			context.addSection((ContextSection)response.value);
		} catch (Exception e) {
			throw new IllegalArgumentException("error_given_info");
		}
	}
	
	/**
	 * Registers client by stored key and applies the params returned by the server.
	 * @param cData Data of stored key.
	 */
	public static boolean registerClientByKey(XmlElement cData)
	{
		Properties requestProps = new Properties();
		requestProps.put("Format", "gzip");
		requestProps.put("typeOfPrincipal", ClientSession.getPrincipalType());
		Properties responseProps = (Properties) sendRequest(keyManagerAction, requestProps, cData, "key_manager_error_wrong_password_or_key_not_registered").value;
		
		ContextNode root = getClientInfo();
		// The import runs before the client type is read, using whatever key id param "0" holds at
		// that point.
		Boolean willImport = (Boolean)root.getValue("createKeyFromClient");
		if ( willImport != null && willImport == true)
			importKeyFromTable();
		
		// New client types load params by session mode, and only while no key id is set;
		// registered types always take the client loader; other types load nothing but still
		// receive the server date.
		String clientType = responseProps.getProperty("clientType");
		if (clientType.equals("new_client")
				|| clientType.equals("new_pclient")
				|| clientType.equals("new_employee"))
		{							
			applyParamsByRole(responseProps);
		}
		else if (clientType.equals("pclient")
				|| clientType.equals("register_client")
				|| clientType.equals("multi_client")
				|| clientType.equals("employee"))	
		{
			loadClientParams(responseProps);
		}
		applyCurrentDate(responseProps.getProperty("current.date"));
		return true;
	}
	
	private static void importKeyFromTable()
	{
		Properties p = createTableProperties("import_key_table");
		Scenario scenario = Scenario.getInstance();
		DefaultContent content = scenario.createContent();
		content.set("0", scenario.getParam("0"));
		sendRequest(IMPORT_KEY_ACTION, p, content, "save_key_error");
	}
	
	/**
	 * Checks the certificate on the server; on success stores the root id in the scenario.
	 */
	public static boolean checkCertificate(XmlElement cData)
	{
		Properties requestProps = new Properties();
		requestProps.put("Format", "gzip");
		requestProps.put("typeOfPrincipal", ClientSession.getPrincipalType());
		Properties responseProps = (Properties) sendRequest(CHECK_CERT_ACTION, requestProps, cData,
				"key_manager_error_wrong_password_or_key_not_registered").value;
		
		// The status comes in the error property. check_ok with a non-empty root_id sets param 2
		// to it and param 9 to "1"; check_ok with an empty root_id returns false and saves
		// nothing; any other status is saved as check_error.
		String status = responseProps.getProperty("error");
		
		if(status.equals("check_ok"))
		{
			String root_id = responseProps.getProperty("root_id");
			if(!root_id.equals(""))
			{
				Scenario.getInstance().setParamValue("2", root_id);
				Scenario.getInstance().setParamValue("9", "1");
				return true;
			}
		} else
			getClientInfo().setValue("check_error", status, "String");
		
		return false;
	}
	
	/**
	 * Sends the open key data to the server and caches the returned properties.
	 * 
	 * @param content open key data
	 */
	public static void loadOpenKeyData(DefaultContent content) {
		Properties props = new Properties();
		props.put("Format", "gzip");
		
		Response response = sendRequest("DISTANCE_CHANGE_KEY", props, content, "key_manager_error_while_save_open_key");
		Properties properties = (Properties) response.value;
		
		// Each call replaces the cache with a new nameless content holding every returned property
		// as a field.
		cachedContent = new DefaultContent("");
		for(Iterator iter = properties.keySet().iterator(); iter.hasNext(); )
		{
			String key = (String) iter.next();			
			cachedContent.add(key, properties.getProperty(key));
		}
	}
	
	public static void setKeyManagerAction(String name) {
		keyManagerAction = name;
	}

	public static void setLocaleProperty(String localeProp) {
		localeProperty = localeProp;
	}
	
	/**
	 * Reads the transport id from init/transport field "0" and returns the transport node of
	 * section init-transport-<id>, e.g. init-transport-2.
	 */
	public static ContextNode getTransport() {
		AppContext appContext = AppContext.getInstance();
		ContextNode init = appContext.getSection("init").getNode("transport");
		String id = (String)init.getValue("0");
		String transportSection = "init-transport-" + id;
		ContextSection section = appContext.getSection(transportSection);
		return section.getNode("transport");
	}
	
	/**
	 * Each table request is gzip-format and names its table by the given session property, such as
	 * key_table.
	 */
	private static Properties createTableProperties(String tableProperty)
	{
		Properties ret = new Properties();
		ret.put("Format", "gzip");
		ret.put("SID", ClientSession.getProperty(tableProperty));
		return ret;
	}
}
