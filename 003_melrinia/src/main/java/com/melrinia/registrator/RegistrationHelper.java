/*
 * Sends the registration wizard's data to a remote service through TransportEngine and copies the
 * replies back into the shared Scenario singleton and the AppContext sections. Most public methods
 * build a Properties object, often "Format"="gzip" plus an "SID" table name from
 * createSidProperties, and pass it to executeCommand, which warns the user and throws
 * IllegalArgumentException on any failure, so callers cast the reply data to Properties without a
 * null check. The save methods skip content whose field "0" is already set, and the key saves
 * write the server id back into key field "0". keyCheckAction and localeKey have no default, so
 * their setters must run before authenticateClient and loadResource.
 */
package com.melrinia.registrator;

import com.melrinia.util.XmlElement;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ConfigSection;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigEntry;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.AppContext;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.ObjectContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Вспомогательное средство для работы с Web-службами.
 */
public final class RegistrationHelper {

  /**
   * Command names sent as the ServiceRequest action; "SAVE_RECORD" serves every table save and the
   * target table is chosen by the "SID" property.
   */
  private static String checkCertAction = "CHECK_CERT";
  private static String importCertAction = "IMPORT_CERT";
  private static String importKeyAction = "IMPORT_KEY_IN_KEYS";
  private static String saveRecordAction = "SAVE_RECORD";
  /**
   * Stays null until setKeyCheckAction is called; authenticateClient sends it as its command name.
   */
  private static String keyCheckAction;
  /**
   * Stays null until setLocaleKey is called; loadResource puts it into a Properties key, and
   * Properties rejects a null key, so it must be set first.
   */
  private static String localeKey;
  /**
   * Shared formatter that is only reached through the synchronized formatDate, because
   * SimpleDateFormat keeps mutable state and is not safe for concurrent use.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
  /**
   * Holds the reply of the last loadKeyChangeContent call, and stays null until that method has
   * run once.
   */
  private static DefaultContent cachedContent;

  /**
   * Получение кэшированного элемента.
   */
  public static DefaultContent getCachedContent() {
    return cachedContent;
  }

  /**
   * Закрытый конструктор.
   */
  private RegistrationHelper() {
  }

  /**
   * Загрузка параметров подписи с сервиса.
   */
  public static byte[] getPrefParams() {
    // Returns null when no transport handles "PREF_PARAMS" or when the reply lacks usable
    // parameters; hex decoding happens only on success.
    byte[] prefParams = null;
    Properties props = new Properties();
    props.put("Format", "gzip");

    DefaultContent data = new DefaultContent("pref_params");
    data.add("algorithm", "DSTU 4145-2002");

    // Проверка метода для вызова
    if (TransportEngine.getInstance().findTransport("PREF_PARAMS", props) != null) {
      Properties result = (Properties)executeCommand("PREF_PARAMS",
          props, data, "save_client_error").data;
      // Both conditions are needed: the "params" key must exist and "executed" must parse as true
      // (case-insensitive "true"); any other value, or a missing one, leaves the result null.
      if (result.containsKey("params")
          && Boolean.parseBoolean(result.getProperty("executed"))) {
        prefParams = CodecUtils.fromHexString(result.getProperty("params"));
      }
    }

    return prefParams;
  }

  /**
   * Сохранение набора значений для ключа.
   */
  public static void saveKeyRecord(DefaultContent content) {
    // A non-null field "0" means the server already assigned an id, so repeating the call does not
    // create a second record.
    if ((content == null) || (content.getValue("0") != null)) {
      return;
    }
    Scenario scenario = Scenario.getInstance();
    // Fields "1" and "24" are cut before sending; "1" is later filled by applyCurrentDate with the
    // date the server returns.
    content.remove("1");
    content.remove("24");

    Properties props = createSidProperties("key_table");
    Properties result = (Properties)executeCommand(saveRecordAction,
        props, content, "save_key_error").data;

    String id = result.getProperty("id");
    String systemId = result.getProperty("ibank.system.id");

    // The server sends "current.date" as epoch milliseconds in a string; see applyCurrentDate.
    applyCurrentDate(result.getProperty("current.date"));

    // The system id is also written into the init props so later
    // getInitProperty("ibank.system.id") calls see the new value.
    AppContext.getInstance().lookup("init").getEntry("props")
    .setValue("ibank.system.id", systemId, "text/plain");

    String systemName = result.getProperty("ibank.system.name");
    scenario.setKeyValue("0", id);
    // The private key is written with its alias, date and password only when key storage is
    // file-based; otherwise this method changes nothing in the key.
    if (KeyStorageHelper.getInstance().getKeyStorage().isFile()) {
      storePrivateKey(id, systemId, systemName);
    }
  }

  /**
   * Сохранение данных ключа.
   */
  public static void saveKeyAndCreate(DefaultContent content) {
    // Если передали не ту секцию
    if ((content == null) || (content.getValue("0") != null)) {
      return;
    }
    Scenario scenario = Scenario.getInstance();

    // Режем лишнее
    content.remove("1");
    content.remove("24");

    // Подготавливаем окружение
    Properties props = createSidProperties("key_table");
    Properties result = (Properties)executeCommand(saveRecordAction,
        props, content, "save_key_error").data;

    // Парсим результат
    String id = result.getProperty("id");
    String systemId = result.getProperty("ibank.system.id");

    // Настраиваем окружение
    applyCurrentDate(result.getProperty("current.date"));

    AppContext.getInstance().lookup("init").getEntry("props")
    .setValue("ibank.system.id", systemId, "text/plain");

    String systemName = result.getProperty("ibank.system.name");

    // Сохранение данных, полученных сервером
    scenario.setKeyValue("0", id);

    // Unlike saveKeyRecord, this always updates the private key, but only with the server
    // identifiers (see storeKeyDetails), and it may then send the extra key content.
    storeKeyDetails(id, systemId, systemName);

    Boolean createKeyFromClient = (Boolean) getClientInfo()
        .getValue("createKeyFromClient");

    // The null check comes first because comparing the Boolean with true unboxes it and would fail
    // on null.
    if (createKeyFromClient != null && createKeyFromClient == true) {
      importKeys();
    }
  }

  /**
   * Сохранение записи сертификата.
   */
  public static void saveCertRecord(DefaultContent content) {
    // Unlike the other saves, this sends the IMPORT_CERT command and ignores the reply, so the
    // Scenario is not updated.
    if ((content == null) || (content.getValue("0") != null)) {
      return;
    }

    Properties props = createSidProperties("cert_table");
    executeCommand(importCertAction, props, content, "save_key_error");
  }

  private static void applyCurrentDate(String date) {
    Scenario scenario = Scenario.getInstance();
    // Long.parseLong fails on a missing or non-numeric value, so the server reply must always
    // carry "current.date"; key field "1" then holds the same date as dd.MM.yyyy text.
    scenario.setDate(new Date(Long.parseLong(date)));
    scenario.setKeyValue("1", formatDate(scenario.getDate()));
  }

  /**
   * Copies server properties into Scenario by number after clearing client and key content; a
   * missing property is passed on as null.
   */
  private static void fillClientScenario(Properties params) {
    Scenario scenario = Scenario.getInstance();
    scenario.clearClientContent();
    scenario.clearKeyContent();

    // Client fields 1–7 and 11–22 come from the same-named properties, and fields 8–10 stay
    // cleared.
    for (int i = 1; i <= 7; i++) {
      scenario.setClientValue(String.valueOf(i),
          params.getProperty(String.valueOf(i)));
    }
    for (int i = 11; i <= 22; i++) {
      scenario.setClientValue(String.valueOf(i),
          params.getProperty(String.valueOf(i)));
    }

    // Key field "7" comes from property "23", not "7", while key fields 8–11 and 24 use their own
    // numbers.
    scenario.setKeyValue("7", params.getProperty("23"));
    for (int i = 8; i <= 11; i++) {
      scenario.setKeyValue(String.valueOf(i),
          params.getProperty(String.valueOf(i)));
    }
    scenario.setKeyValue("24", params.getProperty("24"));
  }

  /**
   * Either failure path (the send throwing, or the reply carrying an Exception) warns the user and
   * leaves response null, which the check below turns into an IllegalArgumentException carrying
   * the resource key errorMsg.
   */
  private static Response executeCommand(String command,
      Properties params, Object content, String errorMsg) {
    Response response = null;
    try {
      TransportEngine registry = TransportEngine.getInstance();
      response = registry.send(new
          ServiceRequest(null, command, params, content));

      if (response.data instanceof Exception) {
        WizardFrame.showWarning(
            Scenario.getInstance().getLocalizedString("error"),
            ((Exception)response.data).getMessage());
        response = null;
      }
    }
    catch (Exception e) {
      WizardFrame.showWarning(
          Scenario.getInstance().getLocalizedString("error"),
          Scenario.getInstance().getLocalizedString(errorMsg));
      // The stack trace is printed and the exception is not rethrown; the caller sees only the
      // IllegalArgumentException below.
      e.printStackTrace();
    }
    if (response == null) {
      throw new IllegalArgumentException(errorMsg);
    }
    return response;
  }

  /**
   * Сохранение счетов.
   */
  public static void saveAccounts(DefaultContent[] content) {

    // Only the first element's field "0" is checked, so the whole batch is skipped or sent as one
    // unit.
    if ((content == null) || (content.length <= 0)
        || (content[0].getValue("0") != null)) {
      return;
    }

    Scenario scenario = Scenario.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    Properties props = createSidProperties("account_table");
    for (int i = 0; i < content.length; i++) {
      // Each account is linked to the saved key by copying key field "0" into its field "0", and
      // today's local date goes into field "3".
      content[i].set("0", scenario.getKeyValue("0"));
      content[i].set("3", dateFormat.format(new Date()));
      //сохраняем только код счета
      LabeledItem item = (LabeledItem)
        content[i].getFieldValue("1");
      // Field "1" holds a LabeledItem from the form, and only its value (the account code) is
      // sent.
      content[i].set("1",  (String) item.getValue());
      // One SAVE_RECORD call per account; a failure throws and stops the loop, so earlier accounts
      // stay saved and later ones are not sent.
      executeCommand(saveRecordAction, props, content[i], "save_acc_error");
    }
  }

  /**
   * Сохранение данных о клиенте.
   */
  public static void saveClient(DefaultContent content) {
    if ((content == null) || (content.getValue("0") != null)) {
      return;
    }
    Scenario scenario = Scenario.getInstance();

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    Properties props = createSidProperties("client_table");

    // The date column name comes from AppConfig, and the date is the one set earlier by
    // applyCurrentDate rather than the local clock.
    content.set(AppConfig.getTableName("date_input"),
        dateFormat.format(scenario.getDate()));

    // Для клиента значение поля 11 уменьшается на единицу
    if (AppConfig.isUserType("client")
        && content.getValue("11") != null) {
      // For example, a field "11" of "5" is sent as "4"; a non-numeric value makes
      // Integer.parseInt throw before anything is sent.
      content.set("11", String.valueOf(Integer.parseInt(
          content.getValue("11")) - 1));
    }

    String clientId = scenario.getKeyValue("0");
    // The key id goes both into the "IDD" request property and into field "0" of the record.
    props.put("IDD", clientId);
    content.set("0", clientId);

    // поле адрес собирается из полей 16, 17 и 18
    boolean isEmptyforPki =
        !AppConfig.isUserType("employee")
        && "scenarioPki".equalsIgnoreCase(scenario.getScenarioName());
    // The address is built only for non-employee users in the "scenarioPki" scenario; other users
    // keep field "2" as entered.
    if (isEmptyforPki) {
      String address = content.getValue("16")
        + ", " + content.getValue("17")
        + ", " + content.getValue("18");
      // длина поля адрес 200 символов
      if (address.length() > MAX_NAME_LENGTH) {
        // Only field 16 is shortened, so it must be at least as long as the excess: with fields
        // 16, 17 and 18 of 190, 10 and 6 chars the address is 210 long, ix is 10, field 16 is cut
        // to 180 chars and the result is exactly 200.
        int ix = address.length() - MAX_NAME_LENGTH;
        String strEnd = content.getValue("16");
        strEnd = strEnd.substring(0, strEnd.length() - ix);
        address = strEnd
        + ", " + content.getValue("17")
        + ", " + content.getValue("18");
      }
      content.set("2", address);
    }

    executeCommand(saveRecordAction, props, content, "save_client_error");
  }

  /**
   * Length limit applied to the address assembled in saveClient.
   */
  private static final int MAX_NAME_LENGTH = 200;

 /**
   * Сохранение данных о картах.
   */
  public static void saveCards(DefaultContent[] content) {
    if ((content == null) || (content.length <= 0)
        || (content[0].getValue("0") != null)) {
      return;
    }

    // Если не физическое лицо, выезжаем (к картам)
    if (!AppConfig.isUserType("pclient")) {
      return;
    }
    Scenario scenario = Scenario.getInstance();
    Properties props = createSidProperties("cards_table");
    for (int i = 0; i < content.length; i++) {
      content[i].set("0", scenario.getKeyValue("0"));
      executeCommand(saveRecordAction, props, content[i], "save_card_error");
    }
  }

  /**
   * Заполнение сценария.
   */
  public static void fillScenario(Properties params) {
    // A key id that is already set means the scenario was filled before, so the server data is not
    // applied again.
    if (Scenario.getInstance().getKeyValue("0") != null) {
      return;
    }
    // Определяем тип клиента.
    if (AppConfig.isUserType("client")) {
      // User types other than these three leave the Scenario unchanged.
      fillClientScenario(params);
    }
    else if (AppConfig.isUserType("employee")) {
      fillEmployeeScenario(params);
    }
    else if (AppConfig.isUserType("pclient")) {
      fillPclientScenario(params);
    }
  }

  /**
   * @param params параметры сотрудника
   */
  private static void fillEmployeeScenario(Properties params) {
    // Unlike the other fill methods, this does not clear existing content, so values already
    // present in other fields remain.
    Scenario scenario = Scenario.getInstance();
    scenario.setClientValue("1", params.getProperty("1"));
    scenario.setClientValue("2", params.getProperty("2"));
    scenario.setClientValue("4", params.getProperty("4"));
    scenario.setKeyValue("7", params.getProperty("23"));
  }

  private static void fillPclientScenario(Properties params) {
    Scenario scenario = Scenario.getInstance();
    scenario.clearClientContent();
    scenario.clearKeyContent();
    // Physical-person clients get fields 1–3, 11–14, 17–19 and 21, plus key field "7" from
    // property "23".
    for (int i = 1; i <= 3; i++) {
      scenario.setClientValue(String.valueOf(i),
      params.getProperty(String.valueOf(i)));
    }
    for (int i = 11; i <= 14; i++) {
      scenario.setClientValue(String.valueOf(i),
          params.getProperty(String.valueOf(i)));
    }

    for (int i = 17; i <= 19; i++) {
      scenario.setClientValue(String.valueOf(i),
          params.getProperty(String.valueOf(i)));
    }

    scenario.setClientValue("21", params.getProperty("21"));
    scenario.setKeyValue("7", params.getProperty("23"));
  }

  /**
   * Получение объекта данных клиента.
   */
  public static ConfigEntry getClientInfo() {
    // The "clientInfo" section and its "client" entry are created and registered on first use, so
    // later calls return the same entry and values set on it persist.
    AppContext registry = AppContext.getInstance();
    ConfigSection session = registry.lookup("clientInfo");
    if (session == null) {
      session = new ConfigSection("clientInfo");
      registry.register(session);
    }
    ConfigEntry record = session.getEntry("client");
    if (record == null) {
      record = new ConfigEntry("client", new ObjectContent());
      session.addEntry(record);
    }
    return record;
  }

  /**
   * Получить значение свойства по умолчанию, инициализируемого
   * при запуске приложения.
   *
   * @param property код свойства
   *
   * @return значение свойства либо пустая строка
   */
  public static Object getInitProperty(String property) {
    Object result = AppContext.getInstance().lookup("init")
      .getEntry("props").getValue(property);
    // A missing property gives an empty string instead of null.
    return (result != null) ? result : "";
  }

  /**
   * Сохранение закрытого ключа в хранилище.
   */
  private static void storePrivateKey(String id,
      String systemId, String systemName) {

    Scenario scenario = Scenario.getInstance();
    ConfigEntry clientInfo = getClientInfo();

    // Fills the key held by CryptoHelper with the alias and password stored in clientInfo plus the
    // server ids and scenario date; clientInfo must hold "key_password", since its text is
    // converted to chars for the new password.
    PrivateKey privateKey = CryptoHelper.getPrivateKey();

    privateKey.setName((String)clientInfo.getValue("key_alias"));
    privateKey.setKeypairId(Long.valueOf(id));
    privateKey.setSystemId(Integer.parseInt(systemId));
    privateKey.setSystemName(systemName);
    privateKey.setDate(scenario.getDate());
    // The old password is passed as null, so the stored key gets the user's password as a new one.
    privateKey.changePassword(null,
        ((String)clientInfo.getValue("key_password")).toCharArray());
    privateKey.store();
  }

  /**
   * Сохранение информации о ключе.
   */
  private static void storeKeyDetails(String id,
      String systemId, String systemName) {

    // Получаем данные закрытого ключа
    PrivateKey privateKey = CryptoHelper.getPrivateKey();

    // Only the server identifiers are set here; the name, date and password already held by the
    // key are left as they are.
    privateKey.setKeypairId(Long.valueOf(id));
    privateKey.setSystemId(Integer.parseInt(systemId));
    privateKey.setSystemName(systemName);

    // Добавляем данные к уже имеющимся
    privateKey.store();
  }

  /**
   * Synchronized so that concurrent callers do not share the formatter's parse state at the same
   * time.
   */
  private static synchronized String formatDate(Date date) {
    return dateFormat.format(date);
  }

  /**
   * Загрузка текстовых констант из web-сервиса.
   */
  @lombok.SneakyThrows
  public static ObjectContent loadResource(String application, String bundle) {
    // Checked exceptions from send pass through unchecked because of SneakyThrows; only an
    // Exception returned as the reply data becomes an IllegalArgumentException.
    ConfigEntry locale =
      AppContext.getInstance().lookup("init").getEntry("locale");

    Properties props = new Properties();

    // A null application falls back to the configured "app_name" table name.
    props.put("APP_NAME", application != null ?
        application : AppConfig.getTableName("app_name"));

    props.put("RID", bundle);
    props.put(localeKey, locale.getValue("current"));

    Response response = TransportEngine.getInstance()
        .send(new ServiceRequest(null, "GET_RESOURCE", props, null));

    if (response.data instanceof Exception) {
      throw new IllegalArgumentException("Ошибка при загрузке ресурсов.");
    }
    return (ObjectContent)response.data;
  }

  /**
   * Загрузка тезауруса отделений банка (BANK_BRANCHES).
   */
  public static void loadBankBranches() {
    try {
      // Fields and filter are passed as given to the GET_THESAURUS command; any failure shows a
      // warning and then rethrows with the same resource key.
      loadThesaurus("bank_branches", "0;1;3", "[4]==NULL");
    }
    catch (Exception ex) {
      WizardFrame.showWarning(
          Scenario.getInstance().getLocalizedString("error"),
          Scenario.getInstance().getLocalizedString("error_given_info"));
      throw new IllegalArgumentException("error_given_info");
    }
  }

  /**
   * Загрузка списка стран.
   */
  public static void loadCountries() {
    try {
      loadThesaurus("country", "0;1", null);
    }
    catch (Exception ex) {
      WizardFrame.showWarning(
          Scenario.getInstance().getLocalizedString("error"),
          Scenario.getInstance().getLocalizedString("error_given_info"));
      throw new IllegalArgumentException("error_given_info");
    }
  }

  /**
   * Загрузка тезауруса.
   */
  private static void loadThesaurus(String type, String fields, String query) {
    AppContext registry = AppContext.getInstance();

    Properties props = new Properties();
    props.put("Format", "gzip");
    // The service id is "1." followed by the type, for example "1.country".
    props.put("SID", "1." + type);
    props.put("FIELDS", fields);
    if (query != null) {
      props.put("QUERY", query);
    }
    try {
      Response response = TransportEngine.getInstance().send
        (new ServiceRequest(null, "GET_THESAURUS", props, null));
      // The reply section is registered in AppContext; a failed send, or reply data that is not a
      // ConfigSection, becomes an IllegalArgumentException.
      registry.register((ConfigSection)response.data);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("error_given_info");
    }
  }

  /**
   * Аутентификация клиента.
   */
  public static boolean authenticateClient(XmlElement signKey) {

    Properties props = new Properties();
    props.put("Format", "gzip");
    props.put("typeOfPrincipal", AppConfig.getCurrentUserType());

    // keyCheckAction must be set beforehand; a failed check throws from executeCommand, so this
    // method either throws or returns true.
    Properties result = (Properties)executeCommand(keyCheckAction,
        props, signKey, "key_manager_error_wrong_password_or_key_not_registered").data;

    Boolean createKeyFromClient = (Boolean) getClientInfo()
        .getValue("createKeyFromClient");

    if (createKeyFromClient != null && createKeyFromClient == true) {
      // importKeys reads key field "0" from the Scenario before the reply is applied below.
      importKeys();
    }

    String clientType = result.getProperty("clientType");
    if (clientType.equals("new_client") || clientType.equals("new_pclient")
        || clientType.equals("new_employee")) {
      // New principals go through fillScenario, which chooses the fill by the configured user type
      // and skips if a key id exists; known principals always get the full client fill; any other
      // type leaves the Scenario alone.
      fillScenario(result);
    }
    else if (clientType.equals("pclient")
        || clientType.equals("register_client")
        || clientType.equals("multi_client")
        || clientType.equals("employee")) {
      fillClientScenario(result);
    }

    // The date is applied after the fill, because fillClientScenario clears key content, including
    // key field "1".
    applyCurrentDate(result.getProperty("current.date"));
    return true;
  }

  private static void importKeys() {

    Properties props = createSidProperties("import_key_table");
    Scenario scenario = Scenario.getInstance();
    // The extra key content is tagged with the current key id before being sent as
    // IMPORT_KEY_IN_KEYS.
    DefaultContent content = scenario.getAdd2KeyContent();
    content.set("0", scenario.getKeyValue("0"));

    executeCommand(importKeyAction, props, content, "save_key_error");

  }

  /**
   * Проверка главного ключа.
   */
  public static boolean checkRootKey(XmlElement signKey) {
    // Готовит параметры для вызова
    Properties props = new Properties();
    props.put("Format", "gzip");
    props.put("typeOfPrincipal", AppConfig.getCurrentUserType());

    Properties result = (Properties)executeCommand(checkCertAction,
        props, signKey, "key_manager_error_wrong_password_or_key_not_registered").data;

    String error = result.getProperty("error");

    // Any value other than "check_ok" is kept under "check_error" in clientInfo for later display,
    // and the method returns false.
    if (!error.equals("check_ok")) {
      // Ошибка проверки ключа
      getClientInfo().setValue("check_error",
          result.getProperty("error"), "String");
    }
    else {

      String rootId = result.getProperty("root_id");
      // An empty root_id returns false without recording any error; a non-empty one is stored as
      // cert field "2", and cert field "9" is set to "1".
      if (!rootId.equals("")) {
        Scenario.getInstance().setCertValue("2",
            result.getProperty("root_id"));
        Scenario.getInstance().setCertValue("9", "1");
        return true;
      }
    }

    return false;
  }

  /**
   * Подготовка кэшированной записи на изменение открытого ключа.
   */
  public static void loadKeyChangeContent(DefaultContent keyContent) {
    Properties props = new Properties();
    props.put("Format", "gzip");
    Properties result = (Properties)executeCommand("DISTANCE_CHANGE_KEY",
        props, keyContent, "key_manager_error_while_save_open_key").data;

    // Each call replaces the cached content with a fresh record that holds every property of the
    // reply.
    cachedContent = new DefaultContent("");
    for (Iterator keys = result.keySet().iterator(); keys.hasNext();) {
      String key = (String)keys.next();
      cachedContent.add(key, result.getProperty(key));
    }
  }

  /**
   * Установка имени действия для проверки ключа.
   */
  public static void setKeyCheckAction(String keyCheckAction) {
    RegistrationHelper.keyCheckAction = keyCheckAction;
  }

  /**
   * Установка ключа локали для выборки из ресурсов.
   */
  public static void setLocaleKey(String localeKey) {
    RegistrationHelper.localeKey = localeKey;
  }

  /**
   * Получение информации о транспорте.
   */
  public static ConfigEntry getTransport() {
    // The transport id chosen at startup selects a section, for example id "2" reads
    // "init-transport-2".
    String id = (String)AppContext.getInstance().lookup("init")
    .getEntry("transport").getValue("0");
    ConfigSection section = AppContext.getInstance()
        .lookup("init-transport-" + id);
    return section.getEntry("transport");
  }

  /**
   * Создание свойств для вызова метода загрузки записи.
   */
  private static Properties createSidProperties(String table) {
    Properties properties = new Properties();
    properties.put("Format", "gzip");
    // The SID is the real table name that AppConfig maps from the logical name, such as
    // "client_table".
    properties.put("SID", AppConfig.getTableName(table));
    return properties;
  }
}
