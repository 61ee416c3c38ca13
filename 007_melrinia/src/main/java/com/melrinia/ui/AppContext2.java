package com.melrinia.ui;

import com.melrinia.harver.core.ObjectCache;
import com.melrinia.util.LispInterpreter;

import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.HotKeyContainer;
import com.melrinia.util.HotkeyManager;

import com.melrinia.service.ObjectContent;

import com.melrinia.applet.BufferedTable;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.harver.print.PrintPreviewFrame;

import com.melrinia.util.StateRunnable;

import com.melrinia.util.TaskScheduler;

import com.melrinia.harver.core.io.CharCodec;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostCipherMode;
import com.melrinia.security.gost.GostHash;
import com.melrinia.util.Codec;
import com.melrinia.util.XmlElement;

import java.applet.Applet;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Данный класс представляет контекст приложения DB
 * 
 */
public class AppContext2 extends WindowAdapter {

    /**
     * Copied into each new instance's timeout. Changing it afterwards does not affect an existing
     * context.
     */
    private static int defaultTimeout = 30;

    /**
     * Созданный экземпляр контекста
     */
    private static AppContext2 instance = null;

    /**
     * Основное окно
     */
    private LayoutWindow documentFrame = null;

    /**
     * Информация о версии клиента
     */
    private ClientInfoHolder versionInfo = null;

    /**
     * Менеджер событий
     */
    private BufferedTable eventHandler = null;

    /**
     * Карта фильтров
     */
    private Hashtable filters = null;

    /**
     * Карта шаблонов представлений
     */
    private Hashtable views = null;

    /**
     * Менеджер данных
     */
    private ControlStateManager dataModel;

    /**
     * Класс, уведомляющий об изменении свойств контекста
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Имя колбэка, вызываемого при установке менеджера данных
     */
    private String callbackName;

    /**
     * Обработчик событий
     */
    private ContextHandle invoker;

    /**
     * Набор дочерних окон
     */
    private Set childWindows;

    /**
     * Набор основных окон
     */
    private Set mainWindows;

    /**
     * Набор вспомогательных окон
     */
    private Set auxiliaryWindows;

    /**
     * Учетная запись для авторизации
     */
    private Properties proxyCredentials;

    /**
     * Код локали
     */
    private String localeCode;

    /**
     * Диалог ввода учетных данных прокси
     */
    private LoginDialog credentialsDialog;

    /**
     * Менеджер фоновых задач
     */
    private TaskScheduler taskScheduler;

    /**
     * Аплет
     */
    private static Applet applet;

    /**
     * Набор групп окон
     */
    private Hashtable windowGroups;

    /**
     * Активное окно-редактор
     */
    private DocumentEditor activeWindow;

    /**
     * Имя открываемого документа
     */
    private String documentName;

    /**
     * Настройки
     */
    private SettingsStore settingsStore;

    /**
     * Обработчик событий, относящихся к виджетам
     */
    private ActionListener actionListener;

    /**
     * Тайм-аут
     */
    private int timeout = defaultTimeout;

    /**
     * Обработчик событий выгрузки/разбора сущности
     */
    private ObjectCallback objectListener;

    /**
     * Обработчик
     */
    private String targetName;

    /**
     * Имя функции обработчика события закрытия окна
     */
    private String closeCallbackName;

    /**
     * Закрытый конструктор, регистрирующий дефолтный слушатель событий
     * DataModel
     */
    private AppContext2() throws Exception {
        // Every collection is created here, so the add, get and dispose methods never see null.
        views = new Hashtable();
        invoker = ContextHandle.getInstance();
        childWindows = new HashSet();
        mainWindows = new HashSet();
        auxiliaryWindows = new HashSet();
        propertyChangeSupport = new PropertyChangeSupport(this);
        filters = new Hashtable();
        taskScheduler = new TaskScheduler();
        windowGroups = new Hashtable();
        propertyChangeSupport.addPropertyChangeListener(HotKeyContainer.getInstance());
    }

    /**
     * Запрашиваем параметры авторизации из диалогового окна
     */
    public void promptProxyCredentials() {
        String user = getSetting("proxyUser");
        String pass = getSetting("proxyPass");
        // Only the value "1" counts as a request to keep the password.
        boolean save = "1".equals(getSetting("saveProxyPass"));
        // Missing settings become empty strings so the dialog and toCharArray never get null.
        if (user == null) {
            user = "";
        }
        if (pass == null) {
            pass = "";
        }
        NamedKey credentials = new NamedKey(user, pass.toCharArray(), save);
        credentialsDialog = new LoginDialog(new Frame());
        credentialsDialog.setCredentials(credentials);
        credentialsDialog.setVisible(true);
        credentials = credentialsDialog.getCredentials();
        // Null means the dialog was cancelled, and the settings stay unchanged.
        if (credentials != null) {
            if (proxyCredentials == null) {
                proxyCredentials = new Properties();
            }
            user = credentials.getName();
            pass = String.valueOf(credentials.getKey());
            save = credentials.isFlagged();
            // The credentials are kept in memory whether or not saving is chosen. getAllSettings
            // adds them under "user" and "pass".
            proxyCredentials.put("user", user);
            proxyCredentials.put("pass", new String(credentials.getKey()));
            // The user name is always persisted. The password is persisted only when saving is
            // checked; otherwise the stored one is blanked.
            saveSetting("proxyUser", user, true);
            if (save) {
                saveSetting("proxyPass", pass, true);
                saveSetting("saveProxyPass", "1", true);
            } else {
                saveSetting("proxyPass", "", true);
                saveSetting("saveProxyPass", "0", true);
            }
            saveSettings();
        }
    }

    /**
     * Проверяет, создан ли контекст
     * 
     * @return <code>true</code>, если экземпляр контекста создан
     */
    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Возвращает единственный экземпляр контекста. В случае необходимости
     * создает экземпляр
     * 
     * @return экземпляр контекста
     */
    public static AppContext2 getInstance() {
        // If construction throws, the trace is printed and null is returned. The next call tries
        // again.
        if (instance == null) {
            try {
                instance = new AppContext2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Устанавливает аплет контекста
     * 
     * @param applet аплет
     */
    public void setApplet(Applet applet) {
        // The applet is static, so it outlives shutdown, which clears only the instance.
        AppContext2.applet = applet;
    }

    /**
     * Возвращает аплет контекста
     * 
     * @return аплет
     */
    public Applet getApplet() {
        return applet;
    }

    /**
     * Возвращает обработчик событий
     * 
     * @return обработчик событий
     */
    public ContextHandle getInvoker() {
        return invoker;
    }

    /**
     * Возвращает основное окно
     * 
     * @return основное окно
     */
    public JFrame getDocumentFrame() {
        return documentFrame;
    }

    /**
     * Открывает основное окно
     * 
     * @param documentSpec спецификация документа
     * @return окно
     */
    public JFrame openDocumentFrame(XmlElement documentSpec) {
        // The frame is built once. A failure is printed and null returned, and the next call tries
        // again.
        if (documentFrame == null) {
            try {
                ComponentEventBinder registry = new ComponentEventBinder("documentBrowser");
                documentFrame = new LayoutWindow(documentSpec, registry);
                // As a main window, closing it shuts the context down.
                addMainWindow(documentFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return documentFrame;
    }

    /**
     * Добавляет одно из дочерних окон
     * 
     * @param wnd окно
     */
    public void addChildWindow(Window wnd) {
        childWindows.add(wnd);
        wnd.addWindowListener(this);
    }

    /**
     * Добавляет одно из вспомогательных окон
     * 
     * @param wnd окно
     */
    public void addAuxiliaryWindow(Window wnd) {
        auxiliaryWindows.add(wnd);
        wnd.addWindowListener(this);
    }

    /**
     * Добавляет одно из основных окон
     * 
     * @param wnd окно
     */
    public void addMainWindow(Window wnd) {
        mainWindows.add(wnd);
        wnd.addWindowListener(this);
    }

    /**
     * Добавляет окно к группе
     * 
     * @param groupName имя группы
     * @param wnd окно
     */
    public void addWindowToGroup(String groupName, Window wnd) {
        // For an unknown group this is a fresh set. The put at the end is what registers the
        // group.
        Set windowSet = getGroupWindows(groupName);
        if (!windowSet.contains(wnd)) {
            windowSet.add(wnd);
        }
        // A window in no set becomes auxiliary, so this context receives its window events.
        if (!mainWindows.contains(wnd) && !childWindows.contains(wnd)
                && !auxiliaryWindows.contains(wnd)) {
            addAuxiliaryWindow(wnd);
        }
        windowGroups.put(groupName, windowSet);
    }

    /**
     * Удаляет окно из группы
     * 
     * @param groupName имя группы
     * @param wnd окно
     * @return <code>true</code>, если окно удалено
     */
    public boolean removeWindowFromGroup(String groupName, Window wnd) {
        Set windowSet = (Set)windowGroups.get(groupName);
        // Returns false both for an unknown group and for a window not in the group. An emptied
        // group stays registered.
        boolean result = windowSet != null;
        if (result) {
            result = windowSet.remove(wnd);
        }
        return result;
    }

    /**
     * Возвращает все окна, зарегистрированные в группе
     * 
     * @param groupName имя группы
     * @return набор окон
     */
    public Set getGroupWindows(String groupName) {
        Set windowSet = (Set)windowGroups.get(groupName);
        // The empty set for an unknown group is not stored; changes to it are lost unless it is
        // put back.
        return windowSet == null ? new HashSet() : windowSet;
    }

    /**
     * Регистрирует слушатель событий DataModel
     * 
     * @param listener слушатель
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Отменяет регистрацию слушателя событий DataModel
     * 
     * @param listener слушатель
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Устанавливает менеджер документов
     * 
     * @param dataModel менеджер данных
     * @throws PrintException 
     */
    public void setDataModel(ControlStateManager dataModel) throws PrintException {
        this.dataModel = dataModel;
        if (callbackName != null) {
            // The callback receives the new model and this context.
            invokeCallback(callbackName, new Object[] { dataModel, getInstance() });
        }
    }

    /**
     * Устанавливает имя колбэка, вызываемого при установке менеджера данных
     * 
     * @param callbackName имя колбэка
     */
    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    /**
     * Возвращает менеджер документов
     * 
     * @return менеджер данных
     */
    public ControlStateManager getDataModel() {
        if (dataModel == null) {
            // Only the lazily created model gets this context's PropertyChangeSupport. A model
            // passed to setDataModel is stored as given.
            dataModel = new ControlStateManager(propertyChangeSupport);
        }
        return dataModel;
    }

    /**
     * Устанавливает информацию о версии клиента
     * 
     * @param versionInfo информация о версии клиента
     */
    public void setVersionInfo(ClientInfoHolder versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Возвращает информацию о версии клиента
     * 
     * @return информация о версии клиента
     */
    public ClientInfoHolder getVersionInfo() {
        return versionInfo;
    }

    /**
     * Возвращает обработчик событий
     * 
     * @return обработчик событий
     */
    public BufferedTable getEventHandler() {
        return eventHandler;
    }

    /**
     * Устанавливает обработчик событий
     * 
     * @param eventHandler обработчик событий
     */
    public void setEventHandler(BufferedTable eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Регистрирует компонент
     * 
     * @param transport параметры транспорта
     */
    public void registerComponent(ResponseSink transport) {
        TransportEngine.getInstance().registerTransport(transport);
    }

    /**
     * Регистрирует таблицу документов получателем списков, которые приходят под ее именем
     * (Filter или CT ответа)
     * 
     * @param table таблица
     */
    public void registerHandler(DocumentTable table) {
        TransportEngine.getInstance().registerHandler(table);
    }

    /**
     * Возвращает параметры транспорта
     * 
     * @param recipientName имя получателя
     */
    public ResponseSink lookupComponent(String recipientName) {
        return TransportEngine.getInstance().getRegisteredTransport(recipientName);
    }

    /**
     * Загружает настройки
     * 
     * @param context дерево настроек программы 
     */
    public void loadSettings(XmlElement context) throws Exception {
        loadSettingsNode(context);
    }

    /**
     * Обрабатывает узлы дерева настроек
     * 
     * @param context дерево настроек программы 
     */
    private void loadSettingsNode(XmlElement context) throws Exception {
        for (Enumeration children = context.children(); children.hasMoreElements();) {
            XmlElement childNode = (XmlElement)children.nextElement();
            // Only direct children named "settings" are read. All other nodes are ignored.
            if (childNode.getName().equals("settings")) {
                readSettingsSection(childNode);
            }
        }
    }

    /**
     * Возвращает код текущей локали
     * 
     * @return код текущей локали
     */
    public String getLocaleCode() {
        return localeCode;
    }

    /**
     * Устанавливает код текущей локали
     * 
     * @param localeCode локаль 
     */
    public void setLocaleCode(String localeCode) {
        // Views are dropped only when switching from one non-null code to a different one. The
        // first call keeps views already loaded.
        if (this.localeCode != null && !this.localeCode.equals(localeCode)) {
            views = new Hashtable();
        }
        this.localeCode = localeCode;
        StringTokenizer st = new StringTokenizer(localeCode, "_");
        // Only a two-part code such as "ru_RU" changes the ResourceManager locale. A one-part code
        // is stored but the locale stays the same.
        if (st.countTokens() == 2) {
            ResourceManager.getInstance().setLocale(new Locale(st.nextToken(), st.nextToken()));
        }
    }

    /**
     * Возвращает параметры фильтра по имени если фильтр найден, иначе
     * <code>null</code>
     * 
     * @param filterName имя фильтра
     * @return параметры фильтра
     */
    public Properties getFilter(String filterName) {
        return (Properties)filters.get(filterName);
    }

    /**
     * Устанавливает параметры фильтра по имени
     * 
     * @param filterName имя фильтра
     * @param filterParams параметры фильтра
     */
    public void setFilter(String filterName, Properties filterParams) {
        filters.put(filterName, filterParams);
    }

    /**
     * Добавляет представление в соответствующий набор представлений
     * 
     * @param viewName имя представления
     * @param view описание представления
     */
    public void putView(String viewName, XmlElement view) {
        views.put(viewName, view);
    }

    /**
     * Удаляет все представления
     */
    public void clearViews() {
        views.clear();
    }

    /**
     * Возвращает представление по имени
     * 
     * @param viewName имя представления
     * @return представление
     */
    public XmlElement getView(String viewName) {
        return (XmlElement)views.get(viewName);
    }

    /**
     * Возвращает поток для чтения из ресурса
     * 
     * @param resourceName имя ресурса
     * @return входной поток
     */
    public static InputStream openResourceStream(String resourceName) throws IOException {
        return AppContext2.class.getResourceAsStream(resourceName);
    }

    /**
     * Возвращает поток для чтения из файла
     * 
     * @param fileName имя файла
     * @return входной поток
     */
    public static InputStream openFileStream(String fileName) throws IOException {
        return new FileInputStream(fileName);
    }

    /**
     * Извлекает настройки
     * 
     * @param node узел дерева
     */
    private void readSettingsSection(XmlElement node) {
        for (Enumeration children = node.children(); children.hasMoreElements();) {
            XmlElement childNode = (XmlElement)children.nextElement();
            if (childNode.getName().equals("filter")) {
                Properties filter = new Properties();
                for (Enumeration filterParams = childNode.children(); filterParams.hasMoreElements();) {
                    XmlElement param = (XmlElement)filterParams.nextElement();
                    if (param.getName().equals("param")) {
                        filter.put(param.getAttribute("name"), param.getAttribute("value"));
                    }
                }
                // A later filter with the same name replaces an earlier one.
                filters.put(childNode.getAttribute("name"), filter);
            } else if (childNode.getName().equals("view")) {
                // Views without a name are skipped, and only the first child element of a view is
                // stored.
                if (childNode.getAttribute("name") != null) {
                    views.put(childNode.getAttribute("name"), childNode.getElements().elementAt(0));
                }
            }
        }
    }

    /**
     * Возвращает экземпляр хранилища настроек
     * 
     * @return хранилище настроек
     */
    private SettingsStore getSettingsStore() {
        if (settingsStore == null) {
            initSettingsStore();
        }
        return settingsStore;
    }

    /**
     * Возвращает значение настройки по имени
     * 
     * @param key имя параметра
     * @return значение параметра
     */
    public String getSetting(String key) {
        return getSettingsStore().getValue(key);
    }

    /**
     * Возвращает сохранённое значение (размер окна редактора и т.п.) из настроек
     * 
     * @param key имя значения
     * @return значение или null
     */
    public String getValue(String key) {
        return getSetting(key);
    }

    /**
     * Сохраняет значение в настройках
     * 
     * @param key имя значения
     * @param value значение
     */
    public void putValue(String key, String value) {
        saveSetting(key, value);
    }

    /**
     * Возвращает каталог, запомненный под псевдонимом
     * 
     * @param alias псевдоним каталога
     * @return путь или null
     */
    public String getSavedDirectory(String alias) {
        return getSetting(alias);
    }

    /**
     * Запоминает каталог под псевдонимом
     * 
     * @param alias псевдоним каталога
     * @param path путь
     */
    public void saveDirectory(String alias, String path) {
        saveSetting(alias, path);
    }

    /**
     * Записывает настройки в хранилище
     */
    public void savePreferences() {
        saveSettings();
    }

    /**
     * Регистрирует окно, созданное сценарием, среди дочерних окон
     * 
     * @param frame окно
     */
    public void registerFrame(JFrame frame) {
        addChildWindow(frame);
    }

    /**
     * Регистрирует диалог, созданный сценарием, среди дочерних окон
     * 
     * @param dialog диалог
     */
    public void registerDialog(JDialog dialog) {
        addChildWindow(dialog);
    }

    /**
     * Восстанавливает состояние таблицы: порядок и видимые столбцы, сохранённые под её именем
     * (TableColumnsListener)
     * 
     * @param table таблица
     */
    public void loadTableState(BufferedTable table) {
        table.restoreColumnsOrder(getSetting(table.getName() + "all"));
        table.restoreColumns(getSetting(table.getName()));
    }

    /**
     * Возвращает формат часов строки состояния из настроек
     * 
     * @return формат часов или null
     */
    public String getClockFormat() {
        return getSetting("clockFormat");
    }

    /**
     * Устанавливает значение настройки
     * 
     * @param key имя настройки
     * @param value значение
     */
    public void setSetting(String key, String value) {
        getSettingsStore().setValue(key, value);
    }

    /**
     * Сохраняет настройку в хранилище настроек
     * 
     * @param key имя настройки 
     * @param value значение
     */
    public void saveSetting(String key, String value) {
        getSettingsStore().put(key, value);
    }

    /**
     * Сохраняет настройку в хранилище настроек
     * 
     * @param key имя настройки 
     * @param value значение
     * @param sensitive признак конфиденциальности
     */
    public void saveSetting(String key, String value, boolean sensitive) {
        getSettingsStore().put(key, value, sensitive);
    }

    /**
     * Возвращает все настройки
     * 
     * @return набор настроек
     */
    public Properties getAllSettings() {
        Properties settings = getSettingsStore().copyProperties();
        Properties systemSettings = getProxyCredentials();
        if (systemSettings != null) {
            settings.putAll(systemSettings);
        }
        return settings;
    }

    /**
     * Сбрасывает настройки хранилища
     */
    public void flushSettings() {
        // Only initMachineId is called; nothing is saved here.
        getSettingsStore().initMachineId();
    }

    /**
     * Инициализирует настройки
     */
    public void initSettingsStore() {
        String host = null;
        // Without an applet the host stays null.
        if (applet != null) {
            host = applet.getCodeBase().getHost();
        }
        RecordSet recordSet = ThesaurusManager.getInstance().find("transport");
        String settingsRoot = null;
        if (recordSet != null) {
            for (Enumeration rows = recordSet.getRows("root;group;default"); rows.hasMoreElements();) {
                KeyValueContent row = (KeyValueContent)rows.nextElement();
                String group = (String)row.getFieldValue("group");
                String isDefault = (String)row.getFieldValue("default");
                String root = (String)row.getFieldValue("root");
                // The first row in group "client" marked default "true" gives the root. Without
                // such a row the root stays null.
                if ("client".equals(group) && "true".equals(isDefault)) {
                    settingsRoot = root;
                    break;
                }
            }
        }
        settingsStore = new SettingsStore(host, settingsRoot);
        settingsStore.load();
    }

    /**
     * Сохраняет настройки
     */
    public void saveSettings() {
        getSettingsStore().save();
    }

    /**
     * Закрывает все окна и уничтожает контекст
     * 
     * @param exit признак завершения работы приложения
     */
    public void shutdown(boolean exit) {
        // The scheduler is left null. resetSession recreates it, and createScheduledTask needs it
        // to be non-null.
        taskScheduler.cancel();
        taskScheduler = null;
        invoker = null;
        HotkeyManager.getInstance().clearActions();
        disposeAllWindows();
        try {
            ObjectCache.getInstance().clearAll();
            DocumentEditor.disposeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With an applet, exiting sends the browser to the code base instead of stopping the JVM.
        if (exit && applet != null) {
            applet.getAppletContext().showDocument(AppletLauncher.getCodeBase());
        }
        // Without an applet the JVM stops here, so clearing the instance below only happens in
        // applet mode.
        if (applet == null) {
            System.exit(0);
        }
        instance = null;
    }

    /**
     * Освобождение окон набора
     * 
     * @param windowSet Набор окон
     */
    private void disposeWindows(Set windowSet) {
        for (Iterator windowItem = windowSet.iterator(); windowItem.hasNext();) {
            Window currentWindow = (Window)windowItem.next();
            currentWindow.dispose();
        }
    }

    /**
     * Закрывает все окна
     */
    private void disposeAllWindows() {
        disposeWindows(childWindows);
        disposeWindows(mainWindows);
        disposeWindows(auxiliaryWindows);
    }

    /**
     * Возвращает URL аплета
     * 
     * @return URL аплета
     */

    public URL getCodeBaseUrl() throws MalformedURLException {
        if (applet != null) {
            return applet.getCodeBase();
        } else {
            // The working directory is used as is, with no trailing slash added.
            return new URL("file:///" + System.getProperty("user.dir"));
        }
    }

    /**
     * Загружает и разбирает содержимое по URL
     * 
     * @param codeBaseUrl URL, из которого читаются данные
     * @param subPath тип разбираемого содержимого
     * 
     * @return разобранный объект
     * @throws Exception 
     */
    public static Object loadFromUrl(URL codeBaseUrl, String subPath) throws Exception {
        InputStream is = codeBaseUrl.openStream();
        try {
            return ContentParser.parseByType(subPath, is);
        } finally {
            // The stream is closed even when parsing throws.
            is.close();
        }
    }

    /**
     * Закрывает все окна, кроме основного
     */
    public void closeNonMainWindows() {
        disposeWindows(childWindows);
        disposeWindows(auxiliaryWindows);
    }

    /**
     * Закрывает основное окно
     */
    public void closeDocumentFrame() {
        // All windows are disposed, not only the main one. Clearing the field lets
        // openDocumentFrame build a new frame.
        disposeAllWindows();
        documentFrame = null;
    }

    /**
     * Возвращает основное окно. Ищет окно в списке, окно возвращается,
     * если список не пустой
     * 
     * @return основное окно
     */
    public Window getFirstMainWindow() {
        // Main windows are kept in a HashSet, so with several of them "first" is arbitrary.
        return mainWindows.isEmpty() ? null : (Window)mainWindows.iterator().next();
    }

    /**
     * Сбрасывает состояние контекста
     */
    public void resetState() {
        try {
            // All resets share one try block, so an exception from disposeAll skips the rest.
            DocumentEditor.disposeAll();
            documentFrame = null;
            taskScheduler.cancel();
            versionInfo = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Устанавливает цель запуска
     * 
     * @param target цель запуска
     */
    public void setTargetName(String target) {
        this.targetName = target;
    }

    /**
     * Возвращает цель запуска
     * 
     * @return цель запуска
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * Возвращает учетную запись для прокси
     * 
     * @return учетная запись для прокси
     */
    public Properties getProxyCredentials() {
        return proxyCredentials;
    }

    /**
     * Static, so one cached proxy configuration serves every context.
     */
    private static Properties proxyConfig;

    /**
     * Возвращает настройки прокси
     * 
     * @return настройки прокси
     */
    public Properties getProxyConfig() {
        // ProxySelector does not exist on a 1.4 runtime, so there the browser lookup is skipped.
        boolean is14 = false;
        String version = System.getProperty("java.version");
        if (version != null) {
            is14 = version.startsWith("1.4");
        }
        // The result is cached in a static field and shared by all instances. Once a host is found
        // it is never recomputed, even if properties change. While no source gives a host, it
        // stays null and is retried on each call.
        if (proxyConfig == null) {
            if (getProxyHost() != null) {
                proxyConfig = new Properties();
                proxyConfig.put("host", getProxyHost());
                // The port may be "-1" when only the host was found.
                proxyConfig.put("port", Integer.toString(getProxyPort()));
            } else {
                if (!is14) {
                    InetSocketAddress address = resolveProxyAddress();
                    if (address != null) {
                        proxyConfig = new Properties();
                        proxyConfig.put("host", address.getHostName());
                        proxyConfig.put("port", Integer.toString(address.getPort()));
                    }
                }
            }
        }
        return proxyConfig;
    }

    /**
     * Возвращает имя прокси-сервера
     * 
     * @return имя прокси-сервера
     */
    public String getProxyHost() {
        /*
         * maybe http.* properties
         */
        String host = getSystemProperty("http.proxyHost");
        // Lookup order is http.proxyHost, then proxyHost, then the plug-in properties.
        if (host == null) {
            host = getSystemProperty("proxyHost");
        }
        if (host == null) {
            /*
             * maybe Java plug-in config
             */
            String plugInProxyString = getSystemProperty("javaplugin.proxy.settings");
            // javaplugin.proxy.settings uses ';' between entries, and javaplugin.proxy.config.list
            // uses ','.
            String separator = ";";
            if (plugInProxyString == null) {
                plugInProxyString = getSystemProperty("javaplugin.proxy.config.list");
                separator = ",";
            }
            if (plugInProxyString != null) {
                // With the separator present, the value is a list of protocol=host:port entries.
                // Without it, the value is a single host:port entry, optionally prefixed with
                // "http=".
                if (plugInProxyString.indexOf(separator.charAt(0)) != -1) {
                    StringTokenizer st = new StringTokenizer(plugInProxyString, separator);
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        String protocol = token.substring(0, 5);
                        // Only entries starting with "http=" are used. The loop does not stop at a
                        // match, so the last http entry wins.
                        if (!protocol.equals("http=")) {
                            continue;
                        }
                        // The host lies between '=' and ':'. For "http=proxy:8080" it is "proxy".
                        // An entry with no colon takes the rest of the token.
                        int pos1 = token.indexOf('=');
                        int pos2 = token.indexOf(':');
                        if (pos2 == -1) {
                            pos2 = token.length();
                        }
                        if (pos1 != -1) {
                            host = token.substring(pos1 + 1, pos2);
                        }
                    }
                } else {
                    /*
                     * javaplugin.proxy.config.list=host:port
                     */
                    int pos = plugInProxyString.indexOf(':');
                    if (pos == -1) {
                        pos = plugInProxyString.length();
                    }
                    host = plugInProxyString.substring(0, pos);
                    if (host.startsWith("http=")) {
                        host = host.substring(5);
                    }
                }
            }
        }
        // An empty host becomes null, so callers need only a null check. getProxyConfig relies on
        // this to fall back to ProxySelector.
        if (host != null && host.length() == 0) {
            host = null;
        }
        return host;
    }

    /**
     * Возвращает порт прокси-сервера
     * 
     * @return порт прокси-сервера
     */
    public int getProxyPort() {
        // Integer.getInteger gives -1 both when the property is absent and when it is not a
        // number. -1 means "not found" through every fallback.
        int port = Integer.getInteger("http.proxyPort", -1);
        if (port == -1) {
            port = Integer.getInteger("proxyPort", -1);
            if (port == -1) {
                // maybe Java plug-in config
                String plugInProxyString = getSystemProperty("javaplugin.proxy.settings");
                String separator = ";";
                if (plugInProxyString == null) {
                    plugInProxyString = getSystemProperty("javaplugin.proxy.config.list");
                    separator = ",";
                }
                if (plugInProxyString != null) {
                    if (plugInProxyString.indexOf(separator.charAt(0)) != -1) {
                        StringTokenizer st = new StringTokenizer(plugInProxyString, separator);
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            String protocol = token.substring(0, 5);
                            if (!protocol.equals("http=")) {
                                continue;
                            }
                            int pos = token.indexOf(':');
                            if (pos != -1) {
                                // The port is the text after the first ':' of the last http entry;
                                // "http=proxy:8080" gives 8080. An entry without a port leaves the
                                // value found so far.
                                port = new Integer(token.substring(pos + 1));
                            }
                        }
                    } else {
                        // javaplugin.proxy.config.list=host:port
                        int pos = plugInProxyString.indexOf(':');
                        if (pos != -1) {
                            port = new Integer(plugInProxyString.substring(pos + 1));
                        }
                    }
                }
            }
        }
        // The result may be -1 even when getProxyHost found a host.
        return port;
    }

    /**
     * Определяет proxy-сервер браузера через ProxySelector
     * 
     * @return адрес
     */
    public InetSocketAddress resolveProxyAddress() {
        InetSocketAddress address = null;
        // Without an applet, or on any failure, the empty catch leaves the address null.
        try {
            GuiHelper.setWaitCursor(getFirstMainWindow());
            URI uri = applet.getCodeBase().toURI();
            List proxies = ProxySelector.getDefault().select(uri);
            // Only the first proxy returned is used. For a direct connection its address() is
            // null, so null is returned.
            address = (InetSocketAddress)((Proxy)proxies.iterator().next()).address();
        } catch (Exception e) {
        } finally {
            // The finally block restores the cursor set at the start even when the lookup fails.
            GuiHelper.setDefaultCursor(getFirstMainWindow());
        }
        return address;
    }

    /**
     * Возвращает значение системного свойства
     * 
     * @param key имя свойства
     * @return значение
     */
    public String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Устанавливает учетную запись для прокси
     * 
     * @param proxyCredentials авторизация
     */
    public void setProxyCredentials(Properties proxyCredentials) {
        this.proxyCredentials = proxyCredentials;
    }

    /**
     * Открывает URL
     * 
     * @param url адрес
     * @param target ресурс
     */
    public void openUrl(String url, String target) throws Exception {
        if (applet != null) {
            String path = url.replace('\\', '/').trim();
            if (path.indexOf("://") == -1) {
                path = "http://".concat(path);
            }
            applet.getAppletContext().showDocument(new URL(path), target);
        } else {
            openInBrowser(url);
        }
    }

    /**
     * Отправляет письмо
     * 
     * @param url адрес
     */
    public void sendMail(String url) throws IOException {
        // "mailto:" is prepended. URI.create throws IllegalArgumentException for characters a URI
        // does not allow.
        Desktop.getDesktop().mail(URI.create("mailto:" + url));
    }

    /**
     * Возвращает признак возможности отправки письма установленной
     * в системе почтовой программой
     * 
     * @return <code>true</code>, если отправка поддерживается
     */
    public boolean isMailSupported() {
        return Desktop.isDesktopSupported()
               && Desktop.getDesktop().isSupported(Desktop.Action.MAIL);
    }

    /**
     * Открывает браузер на текущей платформе
     * 
     * @param url адрес
     */
    public static void openInBrowser(String url) throws Exception {
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Mac OS")) {
            // The call is made by reflection so the code loads on systems without these classes.
            Class fileMgr = Class.forName("com.apple.eio.FileManager");
            Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
            openURL.invoke(null, new Object[] { url });
        } else if (osName.startsWith("Windows")) {
            Process process = Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
            // The call blocks until rundll32 returns; the exit value is read but not checked.
            process.waitFor();
            process.exitValue();
        } else { // assume Unix or Linux
            String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
            String browser = null;
            // The first browser in list order that "which" finds (exit status 0) is used.
            for (int count = 0; count < browsers.length && browser == null; count++) {
                if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0) {
                    browser = browsers[count];
                }
            }
            if (browser == null) {
                throw new Exception("Could not find web browser");
            } else {
                Runtime.getRuntime().exec(new String[] { browser, url });
            }
        }
    }

    /**
     * Запускает печать документа
     * 
     * @param componentPath путь до реестра компонентов
     * @param needHandleObject печатаемый объект
     * @param callbackName имя колбэка
     * @throws PrintException 
     */
    public static synchronized void printDocument(String componentPath, 
                                                  Object needHandleObject, 
                                                  String callbackName) 
            throws PrintException {
        printDocument(componentPath, needHandleObject, callbackName, null);
    }

    /**
     * Запускает печать документа
     * 
     * @param componentPath путь до реестра компонентов
     * @param needHandleObject печатаемый объект
     * @param callbackName имя колбэка
     * @param params параметры пользовательского интерфейса печати
     * @throws PrintException 
     */
    public static synchronized void printDocument(String componentPath, 
                                                  Object needHandleObject, 
                                                  String callbackName, 
                                                  Properties params) 
            throws PrintException {
        printDocument(componentPath, needHandleObject, callbackName, params, null);
    }

    /**
     * Запускает печать документа
     * 
     * @param componentPath путь до реестра компонентов
     * @param needHandleObject печатаемый объект
     * @param callbackName имя колбэка
     * @param params параметры пользовательского интерфейса печати
     * @param printFrame основное окно, в рамках которого запускается печать
     * @throws PrintException 
     */
    public static synchronized void printDocument(String componentPath, 
                                                  Object needHandleObject, 
                                                  String callbackName, 
                                                  Properties params, 
                                                  Frame printFrame) 
        throws PrintException {
        // These print methods are static synchronized, so print, preview and RTF setup run one at
        // a time on the class lock.
        AppContext2 context = getInstance();
        Frame activeFrame = context.getDocumentFrame();
        ResourceManager rm = ResourceManager.getInstance();
        // The message bundle is loaded for the current locale code on every print call.
        rm.addBundle("db",
                     AppContext2.class.getResourceAsStream("rc/DocumentBrowser_"
                                                           + context.getLocaleCode()
                                                           + ".properties"));
        ClientInfoHolder ci = context.getVersionInfo();
        if (ci != null) {
            String jdkVersion = (String)ci.getProperty("IBANK_VERSION");
            GraphicsHints.setVersion(jdkVersion);
        }
        // Without an explicit frame, the print dialog is parented to the document frame.
        if (printFrame == null) {
            printFrame = activeFrame;
        }
        boolean isWindows = System.getProperty("os.name")
            .startsWith("Windows");
        if (!isWindows) {
            GraphicsHints.setNonWindowsPlatform(true);
        }

        // Preview takes precedence over RTF, and both return before any direct printing.
        if (params != null) {
            String preview = params.getProperty("preview", "false");
            if (preview != null && "true".equals(preview)) {
                previewDocument(componentPath, needHandleObject, callbackName, params, printFrame);
                return;
            }
            String rtf = params.getProperty("rtf", "false");
            if (rtf != null && "true".equals(rtf)) {
                printRtfDocument(componentPath, needHandleObject, callbackName, params);
                return;
            }
        }

        GraphicsPrinter printer = null;
        try {
            // The report is built once here only to count pages for the print dialog. It is built
            // again after the job is obtained.
            ReportBuilder target = ReportBuilder.create("preview-print-module");
            GraphicsHints.setOutput(target);
            GraphicsHints.build(target, needHandleObject, componentPath, callbackName);
            ArrayList reports = target.collectDocuments();
            JobAttributes attribs = new JobAttributes();
            PageAttributes pageAttribs = new PageAttributes();
            // A4 is always requested. Only the orientation comes from params.
            pageAttribs.setMedia(PageAttributes.MediaType.A4);
            if (params != null) {
                String orientation = params.getProperty("awt.print.orientation");
                if ("landscape".equals(orientation)) {
                    pageAttribs.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE);
                }
                String copies = params.getProperty("awt.print.copies");
                if (copies != null || !"".equals(copies)) {
                    // A copies value that does not parse as an integer is ignored, and the
                    // dialog's default count stays.
                    try {
                        attribs.setCopies(Integer.parseInt(copies));
                    } catch (Exception ex) {
                    }
                }
            }
            if (reports != null) {
                attribs.setMaxPage(reports.size());
                // The dialog opens with all pages, 1 to the report count, preselected.
                attribs.setPageRanges(new int[][] { { 1, reports.size() } });
            }
            PrintJob job = null;
            try {
                // getPrintJob returns null when the user cancels the dialog. Then nothing is
                // printed and no error is raised.
                job = Toolkit.getDefaultToolkit().getPrintJob(printFrame, 
                                                              "", 
                                                              attribs, 
                                                              pageAttribs);
            } catch (Throwable ex) {
                // Any print-system failure is rethrown with a localized message. The outer catch
                // hands it to the callback.
                throw new Exception(rm.getString("printSystemNotAvailable"), 
                                    ex);
            }
            if (job != null && reports != null) {
                printer = GraphicsPrinter.forJob(job);
                // The rebuild follows prepareObject and sends output to the printer, so the pages
                // printed come from this second build.
                target = ReportBuilder.create("preview-print-module");
                GraphicsHints.setOutput(target);
                GraphicsHints.prepareObject(needHandleObject);
                GraphicsHints.build(target, needHandleObject, componentPath, callbackName);
                reports = target.collectDocuments();
                GraphicsHints.setOutput(printer);
                JobAttributes.DefaultSelectionType selType = attribs.getDefaultSelection();
                int pageFrom = 1, pageTo = reports.size();
                // A range is honoured only if the user chose one in the dialog; otherwise all
                // pages print. Pages are 1-based and the list is 0-based, hence page - 1.
                if (selType == JobAttributes.DefaultSelectionType.RANGE) {
                    int[][] ranges = attribs.getPageRanges();
                    pageFrom = ranges[0][0];
                    pageTo = ranges[0][1];
                }
                for (int page = pageFrom; page <= pageTo; page++) {
                    StringBuffer report = (StringBuffer)reports.get(page - 1);
                    LispInterpreter.getInstance().evalString(report.toString(), null);
                    // The graphics are refreshed between pages, never after the last one.
                    if (page < pageTo) printer.refreshGraphics();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            invokeCallback(callbackName, new Object[] { e });
        } finally {
            // The printer is closed in finally, so the job ends even after an error.
            if (printer != null) printer.close();
        }
        // When printing ran under a different frame, both frames are brought forward, with the
        // print frame on top.
        if (printFrame != activeFrame) {
            activeFrame.toFront();
            printFrame.toFront();
        }
    }

    /**
     * Открывает окно предпросмотра
     * 
     * @param componentPath путь до реестра компонентов
     * @param needHandleObject печатаемый объект
     * @param callbackName имя колбэка
     * @param params параметры пользовательского интерфейса печати
     * @param printFrame основное окно, в рамках которого запускается печать
     * @throws PrintException 
     */
    public static synchronized void previewDocument(String componentPath, 
                                                    Object needHandleObject, 
                                                    String callbackName, 
                                                    Properties params, 
                                                    Frame printFrame) 
        throws PrintException {
        PrintPreviewFrame dialogController = new PrintPreviewFrame(componentPath, 
                                                                   needHandleObject, 
                                                                   callbackName, 
                                                                   params);
        getInstance().addChildWindow(dialogController);
        dialogController.setVisible(true);
    }

    /**
     * Печатает документ в формате RTF
     * 
     * @param componentPath путь до реестра компонентов
     * @param needHandleObject печатаемый объект
     * @param callbackName имя колбэка
     * @param params параметры RTF
     * @throws PrintException 
     */
    public static synchronized void printRtfDocument(String componentPath, 
                                                     Object needHandleObject, 
                                                     String callbackName, 
                                                     Properties params) 
            throws PrintException {
        new PrintJob2(componentPath, needHandleObject, callbackName, 
                      params).print();
    }

    /**
     * Вызывает колбэк
     * 
     * @param name имя колбэка
     * @param data данные
     * @return результат исполнения функции колбэка
     * @throws PrintException 
     */
    static Object invokeCallback(String name, Vector data) throws PrintException {
        // A null Vector is passed on as null and becomes an empty array below.
        return invokeCallback(name, data == null ? null : data.toArray());
    }
    
    /**
     * Вызывает колбэк асинхронно
     * 
     * @param name имя колбэка
     * @param data массив с параметрами
     */
    public static void invokeCallbackAsync(String name, Object[] data) {
        // Each call starts a new thread. Its result and any error never reach the caller.
        new Thread(new StaticCallTask(name, data)).start();
    }
     

    /**
     * Вызывает колбэк
     * 
     * @param name имя колбэка
     * @param data массив с параметрами
     * @return результат исполнения функции колбэка
     * @throws PrintException 
     */
    public static Object invokeCallback(String name, Object[] data) throws PrintException {
        Object result = null;
        String type = null;
        ContextHandle.getInstance();
        // "::" and "." are treated alike. The text before the first dot is the module type and the
        // rest is the function name: "mod::fn" gives type "mod" and name "fn", "a.b.c" gives type
        // "a" and name "b.c". With no dot, type stays null.
        name = name.replaceAll("::", ".");
        if (name.indexOf(".") != -1) {
            type = name.substring(0, name.indexOf("."));
            name = name.substring(name.indexOf(".") + 1);
        }
        // Null arguments become an empty array, so both dispatch paths get a non-null list.
        if (data == null) {
           data = new Object[0];
        }
        try {
            if (ScriptModules.hasModule(type)) {
                result = ScriptModules.callModuleFunction(type, name, data);
            } else {
                // The interpreter takes the arguments as a Vector, so the array is copied element by element.
                Vector modifiedData = new Vector();
                for (int i = 0; i < data.length; i++) {
                    modifiedData.addElement(data[i]);
                }
                result = LispInterpreter.getInstance().callFunction(name, modifiedData, LispInterpreter.getInstance().getModule(type));
            }
        } catch (Throwable e) {
            System.out.println("err invoke " + name + "-->" + e.getMessage());
        }
        return result;
    }
    
    /**
     * Перезадает сессию
     */
    public static void resetSession() {
        // The scheduler is recreated if shutdown left it null, then cancelled and replaced, so
        // every previously scheduled task is dropped. getInstance must have been called first.
        if (instance.taskScheduler == null) {
            instance.taskScheduler = new TaskScheduler();
        }
        instance.taskScheduler.cancel();
        instance.taskScheduler = new TaskScheduler();
    }
    
    /**
     * Создает фоновый таск с заданной переодичностью
     * @param name - имя колбэка
     * @param preiod - переодичность в милисекундах
     * 
     * @return Task - фоновый таск
     */
    public static StateRunnable createScheduledTask(String name, long preiod) {
        BackgroundCall call = new BackgroundCall(name);
        // The task runs at once (delay 0) and then every period milliseconds. It needs a live
        // instance and scheduler, which shutdown removes until resetSession.
        instance.taskScheduler.schedule(call, 
                                    0,
                                    preiod);
        return call;
    }
    
    /**
     * @param closeCallbackName The closeCallbackName to set.
     */
    public void setCloseCallbackName(String closeCallbackName) {
        this.closeCallbackName = closeCallbackName;
    }
    
    @Override
    public void windowClosing(WindowEvent event) {
        Window window = (Window)event.getSource();
        boolean result = true;
        // The callback receives whether the closing window is a main window. A null or non-Boolean
        // result, or an exception, leaves the close allowed.
        if (closeCallbackName != null) {
            try {
                Object callbackResult = invokeCallback(closeCallbackName, 
                                                       new Object[] { 
                                                new Boolean(mainWindows.contains(window)) });
                if (callbackResult != null && callbackResult instanceof Boolean) {
                    result = ((Boolean)callbackResult).booleanValue();
                }
            } catch (Throwable ex) {
                System.out.println("err invoke " + closeCallbackName + "-->" 
                                   + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // Only an explicit Boolean false from the callback vetoes the close.
        if (result) {
            if (mainWindows.contains(window)) {
                if (window instanceof LayoutWindow) {
                    // The size is saved before shutdown, because shutdown exits the JVM when there
                    // is no applet and nothing after it would run.
                    getInstance().saveSetting("screenWidth", 
                                              String.valueOf(window.getSize().width));
                    getInstance().saveSetting("screenHeight", 
                                              String.valueOf(window.getSize().height));
                    getInstance().saveSettings();
                }
                // Closing any main window ends the whole context.
                shutdown(true);
            } else if (auxiliaryWindows.contains(window)) {
                // The auxiliary window is only dropped from its set. This handler does not dispose
                // it.
                auxiliaryWindows.remove(window);
            } else {
                // Child windows and windows in no set are disposed here.
                window.dispose();
            }
        } 
    }
    
    public static Enumeration listFilesIn(String dir) {
        // Only a trailing backslash counts as already terminated. A doubled separator on other
        // systems is tolerated by File.
        if (!(dir.endsWith("\\"))) {
            dir = dir + File.separator;
        }
        String[] names = new File(dir).list();
        Vector files = new Vector();
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir + names[i]);
            // Only regular files at this level are returned; subdirectories are neither listed nor
            // entered.
            if (file.isFile()) {
                files.addElement(file);
            }
        }
        return new ArrayEnumerator(files);
    }
    
    public static String readFixedLine(InputStream is) throws IOException {
        // The initial capacity equals the larger padded length. Longer lines still fit because the
        // buffer grows.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(804);
        
        // skipLineBreaks returns the first byte that is not CR or LF, so blank lines between
        // records are skipped. That byte has already been consumed and must be written before the
        // loop. Getting -1 means only line breaks remained, so null marks the end of input.
        int bytesRead = skipLineBreaks(is);
        if (bytesRead == -1) {
            return null;
        }
        baos.write(bytesRead);
        // Reading stops at the first CR or LF. The LF of a CRLF pair is left in the stream and is
        // skipped by the next call's skipLineBreaks.
        while ((bytesRead = is.read()) != -1) {
            if (bytesRead == '\n' || bytesRead == '\r') {
                break;
            }
            baos.write(bytesRead);
        }
        
        // строка дополняется пробелами до 726 или 804 байт
        int padding = baos.size() > 726 ? 804 : 726;
        // Example: a 700-byte line gets 26 spaces and becomes 726 bytes, and a 750-byte line gets
        // 54 spaces and becomes 804. A line longer than 804 bytes gives a negative padding, so
        // nothing is appended and it keeps its length.
        padding -= baos.size();
        if (padding > 0) {
            for (int count = 0; count < padding; count++) {
                baos.write(' ');
            }
        }
        // The padded bytes go through CharCodec.decode. writeFixedLine uses CharCodec.encode for
        // the opposite direction.
        return new String(CharCodec.decode(baos.toByteArray()));
    }
    
    private static int skipLineBreaks(InputStream is) 
            throws IOException {
        int bytesRead = -1;
        while ((bytesRead = is.read()) != -1) {
            if (bytesRead != '\n' && bytesRead != '\r') {
                break;
            }
        }
        return bytesRead;
    }
    
    public static void writeFixedLine(OutputStream os, String line) 
            throws IOException {
        // Only the characters are encoded. No padding and no line break are written, so the caller
        // must separate lines.
        os.write(CharCodec.encode(line.toCharArray()));
        os.flush();
    }
    
    public String computeDigest(String text) throws Exception {
        GostHash engine = CryptoFactory.getInstance().getDigestEngine();
        engine.init(new byte[32]);
        // The text is encoded as ASCII, so each non-ASCII character becomes '?' before hashing.
        byte[] data = text.getBytes("ASCII");
        engine.update(data, 0, data.length);
        byte[] digest = engine.doFinal();
        return Codec.encode(digest);
    }
    
    public void enableGroupWindows(String groupName) {
        // Group members are enabled first, and every other registered window is disabled. Group
        // members that also belong to a set are skipped by the exclusion.
        Set windowsToExclude = getGroupWindows(groupName);
        setWindowsEnabled(windowsToExclude, null, true);
        setWindowsEnabled(mainWindows, windowsToExclude, false);
        setWindowsEnabled(childWindows, windowsToExclude, false);
        setWindowsEnabled(auxiliaryWindows, windowsToExclude, false);
    }
    
    public void enableAllWindows() {
        setWindowsEnabled(mainWindows, null, true);
        setWindowsEnabled(childWindows, null, true);
        setWindowsEnabled(auxiliaryWindows, null, true);
        if (documentFrame != null) {
            // The document frame is also made visible, not only enabled.
            documentFrame.show();
        }
    }
    
    private static void setWindowsEnabled(Set windowSet, Set windowsToExclude, boolean enabled) {
        for (Iterator iterator = windowSet.iterator(); iterator.hasNext();) {
            Window window = (Window)iterator.next();
            if (windowsToExclude != null && windowsToExclude.contains(window)) {
                continue;
            }
            window.setEnabled(enabled);
        }
    }

    /**
     * Возвращает активное окно-редактор
     * 
     * @return активное окно-редактор
     */
    public DocumentEditor getActiveWindow() {
        return activeWindow;
    }

    /**
     * Устанавливает активное окно-редактор
     * 
     * @param activeWindow активное окно-редактор
     */
    public void setActiveWindow(DocumentEditor activeWindow) {
        this.activeWindow = activeWindow;
    }

    /**
     * Обрабатывает событие активации окна
     * 
     * @param event событие
     */
    @Override
    public void windowActivated(WindowEvent event) {
        Object source = event.getSource();
        if (source instanceof DocumentEditor) {
            setActiveWindow((DocumentEditor)source);
        }
    }

    /**
     * Обрабатывает событие деактивации окна
     * 
     * @param event событие
     */
    @Override
    public void windowDeactivated(WindowEvent event) {
        Object source = event.getSource();
        if (source instanceof DocumentEditor) {
            setActiveWindow(null);
        }
    }

    /**
     * Обрабатывает событие закрытия окна
     * 
     * @param event событие
     */
    @Override
    public void windowClosed(WindowEvent event) {
        Object source = event.getSource();
        if (source instanceof DocumentEditor) {
            setActiveWindow(null);
        }
    }

    /**
     * Устанавливает имя открываемого документа
     * 
     * @param name имя документа
     */
    public void setDocumentName(String name) {
        this.documentName = name;
    }

    /**
     * Возвращает имя открываемого документа
     * 
     * @return имя документа
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * Получает обработчик событий, относящихся к виджетам
     * 
     * @return actionListener обработчик событий, относящихся к виджетам
     */
    public ActionListener getActionListener() {
        return actionListener;
    }

    /**
     * Устанавливает обработчик событий, относящихся к виджетам
     * 
     * @param actionListener обработчик событий, относящихся к виджетам
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Получает тайм-аут
     * 
     * @return integer тайм-аут
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Устанавливает тайм-аут
     * 
     * @param timeout тайм-аут
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Читает сущность из онлайн-ресурса и преобразует поток в связный граф
     * сущности. 
     */
    public ObjectContent loadEntity() throws Exception {
        return loadEntity(true);
    }

    /**
     * Читает сущность из ресурсов и преобразует поток в связный граф
     * сущности.
     * 
     * @param online признак онлайн-ресурса
     */
    public ObjectContent loadEntity(boolean online) throws Exception {
        return (ObjectContent)ContentParser.parseByType("entity", 
            new ResourceStream(readEncryptedResource(online)));
    }

    /**
     * Устанавливает обработчик события анализа сущности
     * 
     * @param listener ObjectCallback
     */
    public void setObjectListener(ObjectCallback listener) {
        this.objectListener = listener;
    }

    /**
     * Уведомляет обработчик события
     * 
     * @param object атрибут
     */
    public void notifyListener(Object object) {
        if (objectListener != null) {
            objectListener.accept(object);
        }
    }

    /**
     * Читает зашифрованную сущность. Ключ формируется как хэш ресурса
     * jscl.res, затем читается и обрабатывается шифром ресурс
     * online.res/offline.res
     * 
     * @param online признак онлайн-ресурса
     * @return byte[] данные ресурса
     * @throws IOException 
     */
    private byte[] readEncryptedResource(boolean online) 
            throws IOException {
        GostHash engine = CryptoFactory.getInstance()
            .getDigestEngine();
        engine.init(new byte[32]);
        // The cipher key is the digest of the whole jscl.res contents.
        byte[] keySource = readStreamBytes(openResourceStream("jscl.res"));
        engine.update(keySource, 0, keySource.length);
        
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        cipher.init(1, 
                engine.doFinal(),
                new byte[8]);

        // The online flag only chooses between online.res and offline.res.
        return cipher.transform(readStreamBytes(openResourceStream(online ? 
                "online.res" : "offline.res")));
    }
    
    /**
     * Читает массив байт из указанного потока
     * 
     * @param is InputStream
     * @return byte[] массив байт
     * @throws IOException 
     */
    private byte[] readStreamBytes(InputStream is)
            throws IOException {
        ByteArrayOutputStream baos = null;
        
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int bytesRead;
            // Reads to end of stream in 16 KiB chunks.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            baos.flush();
            return baos.toByteArray();
        } finally {
            try {
                // The stream is always closed, and errors on close are ignored.
                is.close();
            } catch (Exception e) {
            }
            if (baos != null) {
                baos.close();
            }
        }
    }

    
    public void setServerTime(String id, long timeMs) {
        // Always throws; server time is not available from this context.
        throw new UnsupportedOperationException(
            "DocumentBrowser: Method \"setServerTime\" is unsupported");
    }

    public String getServerTime() {
        // Always throws, like setServerTime.
        throw new UnsupportedOperationException(
            "DocumentBrowser: Method \"getServerTime\" is unsupported");
    }

    /*
     * Members that the 003 callers (registrator, harver.core, sinker, util) call on this context.
     */

    /**
     * Вызывает функцию Lisp-модуля по имени "модуль.функция"
     *
     * @param name имя функции; текст до первой точки - имя модуля
     * @param args параметры
     * @return результат функции
     */
    public static Object invokeScript(String name, Object[] args)
        throws com.melrinia.util.InterpreterException {
        Vector operands = new Vector();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                operands.addElement(args[i]);
            }
        }
        return invokeScriptVector(name, operands);
    }

    /**
     * Вызывает функцию Lisp-модуля с параметрами в векторе
     */
    public static Object invokeScriptVector(String name, Vector args)
        throws com.melrinia.util.InterpreterException {
        com.melrinia.util.LispInterpreter interpreter = com.melrinia.util.LispInterpreter.getInstance();
        // As in CustomDialog.callFunction: "module.fn" runs fn in that module; a name without a
        // dot runs in the user module.
        String module = "$USER$";
        if (name.indexOf('.') != -1) {
            module = name.substring(0, name.indexOf('.'));
            name = name.substring(name.indexOf('.') + 1);
        }
        return interpreter.callFunction(name, args, interpreter.getModule(module));
    }

    /**
     * Возвращает путь хранилища текущего ключа (для файлового хранилища - путь файла,
     * для устройства - его полное имя), или null, если ключ не выбран
     */
    public String getKeystorePath2() {
        com.melrinia.security.PrivateKey key = com.melrinia.security.CryptoHelper.getPrivateKey();
        if (key == null || key.getKeyStorage() == null) {
            return null;
        }
        com.melrinia.security.KeyStorage storage = key.getKeyStorage();
        if (storage instanceof com.melrinia.security.file.FileStorage) {
            return ((com.melrinia.security.file.FileStorage) storage).getKeystorePath();
        }
        return storage.getFullName();
    }

    /**
     * Возвращает описание среды исполнения (производитель и версия Java, система)
     */
    public String getSystemInfo() {
        return System.getProperty("java.vendor") + " " + System.getProperty("java.version")
            + "; " + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * Проверяет, работает ли контекст: он создан и еще не завершен shutdown
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Возвращает окно браузера, в котором находится аплет, или null без аплета
     */
    public java.awt.Frame getBrowserFrame() {
        return applet == null ? null : javax.swing.JOptionPane.getFrameForComponent(applet);
    }

    /**
     * Проверяет, идет ли еще инициализация: основное окно еще не открыто
     */
    public static boolean isInitializing() {
        return instance == null || instance.documentFrame == null;
    }

    /**
     * Задает настройки прокси (host, port); null сбрасывает их, и getProxyConfig
     * определяет их заново
     */
    public void setConnectionProperties(Properties props) {
        proxyConfig = props;
    }

    /**
     * Признак работы клиента; setActive(false) сообщает слушателям об остановке
     */
    private boolean active = true;

    /**
     * Возвращает свойства клиента, из которых ключевой носитель строит DSID запроса
     * (KeyStoreManager.computeDigest): все настройки вместе с настройками прокси
     */
    public Properties getSessionId() {
        return getAllSettings();
    }

    /**
     * То же, что getSessionId
     */
    public Properties getDsid() {
        return getSessionId();
    }

    /**
     * Задает признак работы клиента и сообщает его слушателям как свойство "active"
     */
    public void setActive(boolean active) {
        boolean old = this.active;
        this.active = active;
        propertyChangeSupport.firePropertyChange("active", old, active);
    }

    /**
     * Возвращает канал событий клиента (слушатели добавляются addPropertyChangeListener)
     */
    public PropertyChangeSupport getEvents() {
        return propertyChangeSupport;
    }

    /**
     * Передает действие пользователя (мышь, клавиатура) слушателям как свойство "activity"
     */
    public void handleEvent(java.awt.AWTEvent event) {
        propertyChangeSupport.firePropertyChange("activity", null, event);
    }

    /**
     * Загружает настройки, если они еще не загружены
     */
    public void initialize() {
        getSettingsStore();
    }
}
