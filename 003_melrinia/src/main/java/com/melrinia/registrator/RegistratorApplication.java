/*
 * Starts a registrator client by reading a scenario XML resource pack into application-wide config
 * sections, registering a fixed list of transport services, and then pulling entity resources and
 * the user profile through that transport. initTransport fills the shared AppContext init section
 * and a per-transport section (home page, locale, host, port, root, key), which postInit reads
 * back. execute orders the later stages so the TransportEngine is set up before
 * loadEntityResources sends LOAD_PROFILE through it. Missing resources show a warning and abort
 * with IllegalArgumentException, while crypto, firmware-script, transport and dial-listener
 * failures are only printed.
 */
package com.melrinia.registrator;

import com.melrinia.document.ObjectContent;
import com.melrinia.ui.AppContext2;
import com.melrinia.harver.core.ContentDecoder;
import com.melrinia.harver.core.ServerRequestHandler;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.HotkeyManager;
import com.melrinia.util.AppContext;
import com.melrinia.util.ResourceManager;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.XmlElement;

import java.util.Locale;
import java.util.Properties;

public class RegistratorApplication extends BaseRegistrator {

  public RegistratorApplication(String resName, String cryptoName, String localeName, String userName)
  {
    super(resName, cryptoName, localeName, userName);
  }

  @Override
  protected void setupKeys() {
    // TEST_KEY matches the id of the service registered in buildTransportConfig, whose name there
    // is TestNewKey.
    RegistrationHelper.setKeyCheckAction("TEST_KEY");
    RegistrationHelper.setLocaleKey("LOC");
  }

  @Override
  public void execute() {
    // Initialize transport configuration
    super.execute();
    // Registers the transport services before loadProperties and loadEntityResources, which send
    // requests through TransportEngine, for example LOAD_PROFILE.
    buildTransportConfig();

    // Loading properties
    loadProperties();

    // Loading resources
    loadEntityResources();
  }

  @Override
  protected void initTransport() {
    // Load configuration resources
    XmlElement resourcePack = (XmlElement) ScenarioLoader.loadRawResource(configResource, "xml");
    // A missing pack stops startup: the user sees a warning and the exception leaves
    // initTransport.
    if (resourcePack == null) {
      // can not open scenario resource
      WizardFrame.showWarning("Ошибка", "Ошибка при получении ресурсов");
      throw new IllegalArgumentException("Ошибка получения ресурсов.");
    }
    AppContext registry = AppContext.getInstance();
    ConfigSection section = new ConfigSection("init");
    registry.register(section);
    // The home page is the scenario code base joined directly with the pack's homePage attribute,
    // with no separator added between them.
    setInitParam(
            section, "homePage", "url", Scenario.getInstance().getCodeBase() + resourcePack.getAttribute("homePage"), "text/plain");

    // initialize file storages
    FileStorageLoader.initFileStorages(resourcePack.getAttribute("fileStorages"));
    // initialize device-related stuff
    DeviceStorageHelper.initDeviceHelpers(resourcePack.getAttribute("deviceHelpers"));
    // launch device polling thread
    if (DeviceStorageHelper.isDriverInstalled()) {
      // The poll thread is a daemon, so it does not keep the JVM alive on exit, and it is only
      // started when the device driver reports as installed.
      Thread devicePollThread = new DeviceListThread(this);
      devicePollThread.setDaemon(true);
      devicePollThread.start();
    }
    // A null or empty locale falls back to ru_RU, and the stored value is then Locale.toString(),
    // that is "ru_RU".
    if (locale == null || "".equals(locale)) {
     // Initialize locale
      Locale.setDefault(new Locale("ru", "RU"));
      setInitParam(section, "locale", "current", Locale.getDefault().toString(), "text/plain");
    } else {
      // A given locale is split by position, characters 0-1 as language and 3-4 as country, so it
      // needs at least five characters; "uk_UA" gives language "uk" and country "UA", the
      // separator at index 2 is skipped, and the original string is stored as given.
      Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3, 5)));
      setInitParam(section, "locale", "current", locale, "text/plain");
    }

    // Runs after Locale.setDefault, so ResourceManager gets the locale chosen above rather than
    // the JVM's earlier default.
    ResourceManager.getInstance().setLocale(Locale.getDefault());
    setInitParam(section, "helpPage", "url", null, "text/plain");

    // ### Transport initialization ###
    // initialize settings from the scenario resource pack
    XmlElement transportConfig = resourcePack.getChild("transport");
    // The transport element is used without a null check, so the pack needs a transport child; its
    // root attribute names the section, e.g. root "reg" gives "init-transport-reg", and the init
    // section's transport/0 entry holds the same root.
    ConfigSection transportSection = new ConfigSection("init-transport-" + transportConfig.getAttribute("root"));
    registry.register(transportSection);
    setInitParam(section, "transport", "0", transportConfig.getAttribute("root"), "text/plain");
    // The host comes from the code base the scenario was loaded from, not from the pack; only port
    // and root come from the transport element.
    setInitParam(
            transportSection, "transport", "host", Scenario.getInstance().getCodeBase().getHost(), "text/plain");
    setInitParam(
            transportSection, "transport", "port", transportConfig.getAttribute("port"), "text/plain");
    setInitParam(
            transportSection, "transport", "root", transportConfig.getAttribute("root"), "text/plain");

    // load application service key resource
    Object keyFile = ScenarioLoader.loadRawResource(transportConfig.getAttribute("key"), "raw");
    // The key resource named by the transport element's key attribute is required; a null load
    // aborts the same way as a missing pack.
    if (keyFile == null) {
      // can not open key file
      WizardFrame.showWarning("Ошибка", "Ошибка при получении ресурсов");
      throw new IllegalArgumentException("Ошибка получения ресурсов.");
    }
    // The props entry is added only when absent, so an ObjectContent already under props is kept.
    if (section.getEntry("props") == null) {
      section.addEntry(new ConfigEntry("props", new ObjectContent()));
    }
    // The key object is stored with type raw, unlike the text/plain entries above.
    setInitParam(transportSection, "transport", "key", keyFile, "raw");
  }

  /**
   * Builds one handler with the service list and initialises TransportEngine with it. A failure
   * is only printed, so startup continues and the first later request through the registry is the
   * point where it shows.
   */
  public static void buildTransportConfig() {
    // Define transport configuration
    XmlElement transport = new XmlElement();
    transport.setName("transport");
    XmlElement handler = new XmlElement();
    handler.setName("Handler");
    // Every service below hangs under this one handler, ServerRequestHandler, with the ibtp-gsl
    // protocol and authentication off.
    handler.setAttribute("name", ServerRequestHandler.class.getName());
    handler.setAttribute("protocol", "ibtp-gsl");
    handler.setAttribute("useAuth", "false");
    transport.addChild(handler);
    //
    // get services
    //
    XmlElement getServices = new XmlElement();
    getServices.setName("Service");
    getServices.setAttribute("name", "GET_SERVICES");
    getServices.setAttribute("id", "GET_SERVICES");
    getServices.setAttribute("desc", "Список служб");
    handler.addChild(getServices);
    //
    //get resource
    //
    XmlElement getResource = new XmlElement();
    getResource.setName("Service");
    getResource.setAttribute("name", "GET_RESOURCE");
    getResource.setAttribute("id", "GET_RESOURCE");
    getResource.setAttribute("desc", "Получение ресурса");
    handler.addChild(getResource);
    //
    //get properties
    //
    XmlElement getProperties = new XmlElement();
    getProperties.setName("Service");
    getProperties.setAttribute("name", "GET_PROPERTIES");
    getProperties.setAttribute("id", "GET_PROPERTIES");
    getProperties.setAttribute("desc", "Загрузка системных свойств");
    handler.addChild(getProperties);
    //
    //load profile
    //
    XmlElement loadProfile = new XmlElement();
    loadProfile.setName("Service");
    loadProfile.setAttribute("name", "LOAD_PROFILE");
    loadProfile.setAttribute("id", "LOAD_PROFILE");
    loadProfile.setAttribute("desc", "Получение настроек");
    handler.addChild(loadProfile);
    //
    // save record
    //
    XmlElement saveRecord = new XmlElement();
    saveRecord.setName("Service");
    // For SAVE_RECORD the id and name differ; most other services use the same string for both.
    saveRecord.setAttribute("id", "SAVE_RECORD");
    saveRecord.setAttribute("name", "RegistratorRecordSaver");
    saveRecord.setAttribute("desc", "Сохранение записи");
    // cache off is set only on SAVE_RECORD, TEST_KEY and the three dial services; the rest carry
    // no cache attribute.
    saveRecord.setAttribute("cache", "off");
    handler.addChild(saveRecord);
    //
    // test key
    //
    XmlElement testNewKey = new XmlElement();
    testNewKey.setName("Service");
    testNewKey.setAttribute("id", "TEST_KEY");
    testNewKey.setAttribute("name", "TestNewKey");
    testNewKey.setAttribute("desc", "Проверка нового открытого ключа");
    testNewKey.setAttribute("cache", "off");
    handler.addChild(testNewKey);
    //
    // get dial connections
    //
    XmlElement getDialConnections = new XmlElement();
    getDialConnections.setName("Service");
    getDialConnections.setAttribute("name", "GET_DIAL_CONNECTIONS");
    getDialConnections.setAttribute("id", "GET_DIAL_CONNECTIONS");
    getDialConnections.setAttribute("desc", "Получение списка модемных подключений");
    getDialConnections.setAttribute("cache", "off");
    handler.addChild(getDialConnections);
    //
    // dial connect
    //
    XmlElement dialConnection = new XmlElement();
    dialConnection.setName("Service");
    dialConnection.setAttribute("name", "DIAL_CONNECTION");
    dialConnection.setAttribute("id", "DIAL_CONNECTION");
    dialConnection.setAttribute("desc", "Установка модемного соединения");
    dialConnection.setAttribute("cache", "off");
    handler.addChild(dialConnection);
    //
    // hang up connection
    //
    XmlElement hangUpConnection = new XmlElement();
    hangUpConnection.setName("Service");
    hangUpConnection.setAttribute("name", "HANG_UP_CONNECTION");
    hangUpConnection.setAttribute("id", "HANG_UP_CONNECTION");
    hangUpConnection.setAttribute("desc", "Разрыв модемного соединения");
    hangUpConnection.setAttribute("cache", "off");
    handler.addChild(hangUpConnection);
    //
    // store profile
    //
    XmlElement store = new XmlElement();
    store.setName("Service");
    store.setAttribute("name", "STORE_PROFILE");
    store.setAttribute("id", "STORE_PROFILE");
    store.setAttribute("desc", "Сохранение профайла");
    handler.addChild(store);
    //
    // get dictionary
    //
    XmlElement dictionary = new XmlElement();
    dictionary.setName("Service");
    dictionary.setAttribute("name", "GET_THESAURUS");
    dictionary.setAttribute("id", "GET_THESAURUS");
    dictionary.setAttribute("desc", "Получение справочника");
    handler.addChild(dictionary);
    //
    // Set defined transport configuration
    //
    try {
      // initialize and connectAll share one try, so a failing initialize also skips connectAll.
      TransportEngine registry = TransportEngine.initialize(transport);
      registry.connectAll();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void preInit() {
    // A null or whitespace-only crypto type falls back to std, e.g. "  " becomes "std".
    if (cryptoType == null || cryptoType.trim().length() == 0) {
      cryptoType = "std";
    }
    try {
      // A failed selection is printed to stderr and startup goes on.
      CryptoFactory.useInstance(cryptoType);
    } catch (Exception e) {
      // crypto library not found
      System.err.println("Crypto library not found: " + cryptoType);
    }
  }

  @Override
  protected void postInit() {
    try {
      // The firmware module is read as a lisp-module from the rc resource; any failure prints a
      // message and is otherwise ignored.
      ContentDecoder.readByContentType("lisp-module", AppContext2.openResourceStream("rc/firmware-base.lisp"));
    }
    catch (Exception e) {
      System.out.println("не удалось загрузить firmware-base.lisp");
    }

    // other scenario-specific global settings
    AppContext registry = AppContext.getInstance();
    ConfigSection resources = registry.lookup("resources");
    // The resources section is created only when absent, so a section already registered under
    // that name is reused.
    if (resources == null) {
      resources = new ConfigSection("resources");
      registry.register(resources);
    }
    setInitParam(
      resources, "documentBrowser", "is-new-client", "1", "String");

    // Reads back the locale/current entry that initTransport wrote into the init section, e.g.
    // "uk_UA" or "ru_RU", so initTransport must have run first.
    String appLocaleName = (String) AppContext.getInstance().lookup("init")
      .getEntry("locale").getValue("current");
    AppContext2.getInstance().setLocaleCode(appLocaleName);
  }

  private void loadEntityResources(){
    // The resources section is looked up but not created here, so it must already be registered,
    // as postInit does when it is absent.
    ConfigSection resources = AppContext.getInstance().lookup("resources");
    ObjectContent resPack;
    try {
      String entityResources[] = {
        "entity/documentBrowser", "entity/sys_res", "entity/synchronize", "entity/icons"};
      for (int i = 0; i < entityResources.length; i++) {
        // Each pack comes through RegistrationHelper under the Harver key, and every key of the
        // pack is copied into the resources section with the pack's own field type.
        resPack = RegistrationHelper.loadResource("Harver", entityResources[i]);
        String section = "documentBrowser";
        // Only entity/icons goes to the icons entry; the other three packs all write into the
        // shared documentBrowser entry.
        if ("entity/icons".equals(entityResources[i])) {
          section = "icons";
        }
        for (int j = 0; j < resPack.getNumKeys(); j++) {
          setInitParam(
            resources, section, resPack.getKey(j),
            resPack.getFieldValue(j), resPack.getFieldType(j));
        }
        // sys_res also carries the PROFILE handler element, opened as a document frame, and the
        // ref/main properties, registered for uk_UA whatever locale initTransport chose.
        if (entityResources[i].equals("entity/sys_res")){
          AppContext2.getInstance().openDocumentFrame(
            (XmlElement) resPack.getFieldValue("handlers/PROFILE"));
          ResourceManager.getInstance().registerProperties(
            "uk_UA", (Properties) resPack.getFieldValue("ref/main"));
        }
      }
    }
    catch (Exception e) {
      // Any failure in the loop, including a null pack or a field of another type than the cast
      // expects, gets one generic warning and the cause is dropped.
      WizardFrame.showWarning("Ошибка", "Ошибка при получении ресурсов");
      throw new IllegalArgumentException("Ошибка получения ресурсов.");
    }

    Response response;

    try {
      Properties parameters = new Properties();
      // The profile id is passed as the literal $PROFILE to the LOAD_PROFILE service registered in
      // buildTransportConfig.
      parameters.put("PID", "$PROFILE");
      ServiceRequest request = new ServiceRequest(null, "LOAD_PROFILE", parameters, null);
      response = TransportEngine.getInstance().send(request);
    }

    catch (Exception e) {
      WizardFrame.showWarning("Ошибка", "Ошибка при загрузке профиля");
      throw new IllegalArgumentException("Ошибка загрузки профиля.");
    }

    // The response data must be an XmlElement; it becomes a new config section registered in
    // AppContext.
    XmlElement config = (XmlElement) response.data;
    ConfigSection section = new ConfigSection(config);
    AppContext.getInstance().register(section);
    HotkeyManager hotkeys = HotkeyManager.getInstance();
    // Hotkey actions are cleared only after the profile section is registered.
    hotkeys.clearActions();
    hotkeys = HotkeyManager.getInstance();

    try {
      // Dial listeners are added last; a script failure is only printed and does not stop startup.
      AppContext2.invokeScript("dial.add-dial-listeners", (Object[]) null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
