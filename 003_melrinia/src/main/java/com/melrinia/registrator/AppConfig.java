/*
 * Holds process-wide registration settings: a fixed map from a user type and a setting key to a
 * table name or parameter value, the current user type that selects from that map, and helpers
 * that use the transport engine to load the profile and to dial or hang up a dial-up connection.
 * The user type is static shared state, so setCurrentUserType must run before getTableName or
 * isUserType can give useful answers. The dial-up helpers first check that no scenario is active
 * and that the profile enables dial-up. Only then do they run a connection dialog with a
 * background checker or send a hang-up command.
 */
package com.melrinia.registrator;

import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.token.LoginContext;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.XmlElement;

import java.util.HashMap;
import java.util.Properties;

/**
 * Класс, хранящий общие параметры конфигурации приложения, в частности,
 * названия таблиц данных в зависимости от типа пользователя.
 */
public final class AppConfig {

    /**
     * Тип пользователя - юридическое лицо
     */
    public static final String CLIENT_TYPE = "client";
    /**
     * Тип пользователя - сотрудник банка
     */
    public static final String EMPLOYEE_TYPE = "employee";
    /**
     * Тип пользователя - физическое лицо
     */
    public static final String PCLIENT_TYPE = "pclient";

    /**
     * таблица счетов
     */
    public static final String ACCOUNT_TABLE = "account_table";

    /**
     * таблица, которая хранит ключи
     */
    public static final String KEY_TABLE = "key_table";

    /**
     * таблица для импортированных ключей
     */
    public static final String IMPORT_KEY_TABLE = "import_key_table";

    /**
     * таблица, которая хранит клиентов
     */
    public static final String CLIENT_TABLE = "client_table";

    /**
     * Key whose value for each type is a numeric string rather than a table name; callers read it
     * through getTableName like any other entry.
     */
    public static final String DATE_INPUT = "date_input";

    /**
     * название приложения
     */
    public static final String APP_NAME = "app_name";

    /**
     * Key mapped only for the private-person type, so lookups for any other type return null.
     */
    public static final String CARDS_TABLE = "cards_table";

    public static final String CERT_TABLE = "cert_table";

    /**
     * Таблица, описывающая названия таблиц и параметры в зависимости от
     * типа пользователя
     */
    private static HashMap tableNames = new HashMap();

    static {
        // Each key is a new NamePair, and getTableName builds another one for every query, so a
        // lookup only hits if NamePair compares by its two strings. Import keys are mapped for the
        // client and employee types only.
        tableNames.put(new NamePair(CLIENT_TYPE, IMPORT_KEY_TABLE), "keys");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, IMPORT_KEY_TABLE), "keys");

        tableNames.put(new NamePair(CLIENT_TYPE, KEY_TABLE), "new_keys");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, KEY_TABLE), "new_bankeys");
        tableNames.put(new NamePair(PCLIENT_TYPE, KEY_TABLE), "new_pkeys");

        // There is no employee entry, so getTableName(ACCOUNT_TABLE) returns null while the
        // current type is employee.
        tableNames.put(new NamePair(CLIENT_TYPE, ACCOUNT_TABLE), "new_accounts");
        tableNames.put(new NamePair(PCLIENT_TYPE, ACCOUNT_TABLE), "new_paccounts");

        tableNames.put(new NamePair(CLIENT_TYPE, CLIENT_TABLE), "new_clients");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, CLIENT_TABLE), "new_bank_empl");
        tableNames.put(new NamePair(PCLIENT_TYPE, CLIENT_TABLE), "new_pclients");
        tableNames.put(new NamePair(PCLIENT_TYPE, CARDS_TABLE), "new_cards");

        tableNames.put(new NamePair(CLIENT_TYPE, DATE_INPUT), "12");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, DATE_INPUT), "3");
        tableNames.put(new NamePair(PCLIENT_TYPE, DATE_INPUT), "27");

        tableNames.put(new NamePair(CLIENT_TYPE, APP_NAME), "Haron");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, APP_NAME), "Isida");
        tableNames.put(new NamePair(PCLIENT_TYPE, APP_NAME), "pHaron");

        // All three types share the same certificate table.
        tableNames.put(new NamePair(CLIENT_TYPE, CERT_TABLE), "pki_cert_x509");
        tableNames.put(new NamePair(EMPLOYEE_TYPE, CERT_TABLE), "pki_cert_x509");
        tableNames.put(new NamePair(PCLIENT_TYPE, CERT_TABLE), "pki_cert_x509");

    }

    /**
     * Selected user type; it is null until setCurrentUserType is called.
     */
    private static String currentUserType;

    private AppConfig() {
    }

    /**
     * Pairs the current user type with the requested key. A missing pair or an unset type yields
     * null, e.g. IMPORT_KEY_TABLE returns the mapped name for type client but null for type
     * pclient.
     */
    public static String getTableName(String name) {
        return (String) tableNames.get(new NamePair(getCurrentUserType(), name));
    }

    /**
     * Sends the dial command with the caller's properties; a failure reported by the transport is
     * rethrown to the caller.
     */
    public static void connectDialup(Properties properties) {
        sendConnectionCommand(properties, "DIAL_CONNECTION");
    }

    public static void hangUp() {
        sendConnectionCommand(new Properties(), "HANG_UP_CONNECTION");
    }

    /**
     * The service can report failure by returning an Exception as the response data instead of
     * throwing. sneakyThrow rethrows it, checked or not, without a throws clause, which is why
     * hangUpIfDialup catches Exception.
     */
    @lombok.SneakyThrows
    private static void sendConnectionCommand(Properties parameters, String command) {
        Response response = TransportEngine.getInstance()
                .send(new ServiceRequest(null, command, parameters, null));
        if (response.data instanceof Exception) {
            throw lombok.Lombok.sneakyThrow((Exception) response.data);
        }
    }

    public static boolean isDialupEnabled() {
        XmlElement config;
        // The profile id is passed as $PROFILE; any failure while sending the request or casting
        // the response makes dial-up count as disabled.
        try {
            Properties params = new Properties();
            params.put("PID", "$PROFILE");
            Response response = TransportEngine.getInstance()
                    .send(new ServiceRequest(null, "LOAD_PROFILE", params, null));
            config = (XmlElement) response.data;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only an attribute equal to true, in any letter case, enables dial-up; a missing
        // attribute defaults to false.
        return config.selectElement("transport").getAttribute("USE_DIALUP", "false").
               equalsIgnoreCase("true");
    }

    /**
     * Возвращает true, если соединение есть, false, если не удалось соединиться.
     * @return boolean
     */
    public static boolean ensureDialupConnected() {
        // While a scenario is active, or when dial-up is off, no connection is attempted and true
        // is returned.
        if (!Scenario.getInstance().isActive() && AppConfig.isDialupEnabled()) {
            ConnectionDialog dialog = new ConnectionDialog();
            ComponentUtils.placeWindow(dialog);
            // The checker runs on its own thread and reports to the dialog. Its result is read
            // after show() returns, so it reflects whatever the checker has recorded by then.
            ConnectionChecker checker = new ConnectionChecker(dialog);
            new Thread(checker).start();
            dialog.show();
            return checker.isConnected();
        } else {
            return true;
        }

    }

    public static void hangUpIfDialup() {
        // Same guard as ensureDialupConnected; a hang-up error is shown as a localized warning
        // instead of being passed to the caller.
        if (!Scenario.getInstance().isActive() && AppConfig.isDialupEnabled()) {
            try {
                AppConfig.hangUp();
            } catch (Exception e) {
                e.printStackTrace();
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                                        e.getMessage());
            }
        }
    }

    public static void setCurrentUserType(String userType) {
        AppConfig.currentUserType = userType;
    }

    public static String getCurrentUserType() {
        return currentUserType;
    }

    /**
     * Возвращает текущую локаль.
     * @return String
     */
    public static String getCurrentLocale() {
        // Reads the current value of the locale entry in the init section of the application
        // context.
        ConfigSection locale = AppContext.getInstance().lookup("init");
        return (String) locale.getEntry("locale").getValue("current");
    }

    public static LoginContext getLoginContext2() {
        return KeyStorageHelper.getInstance().getDeviceStorage().getLoginContext();
    }


    /**
     * Возвращает true, если текущий тип пользователя соответствует заданному.
     * @param userType String
     * @return boolean
     */
    public static boolean isUserType(String userType) {
        // Precondition: a user type has been set; with currentUserType null this throws
        // NullPointerException.
        return currentUserType.equals(userType);
    }

}
