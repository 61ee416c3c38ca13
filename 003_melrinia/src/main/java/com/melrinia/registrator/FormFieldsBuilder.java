/*
 * Builds the data behind the printed registration forms. getDocumentFields initializes the
 * registry, then picks a field builder from the current user type. Each builder starts from the
 * common fields, which come from the private key or its token device plus print settings, and adds
 * values from the scenario's client or key data, with null replaced by an empty string.
 * countPrintForms reads the print list for the current user type and decides for each form whether
 * it prints, possibly asking the user or warning about missing values. It then stores the form
 * functions, repeated once per copy, in the init configuration.
 */
package com.melrinia.registrator;

import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;
import com.melrinia.util.XmlElement;
import com.melrinia.util.XmlTypeException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Вспомогательный класс для построения значений абстрактных полей шаблона
 * на основе данных, введенных пользователем.
 *
 */
public final class FormFieldsBuilder {

    private FormFieldsBuilder() {
    }

    /**
     * Формирует набор заполненных полей документа на основании введенных данных.
     *
     * @return Набор заполненных полей документа
     */
    public static Hashtable getDocumentFields() {
        // Runs on every call, before any field value is read.
        BaseRegistrator.initRegistry();
        if (AppConfig.isUserType(AppConfig.CLIENT_TYPE)) {
            return buildCompanyFields();
        } else if (AppConfig.isUserType(AppConfig.EMPLOYEE_TYPE)) {
            return buildEmployeeFields();
        } else if (AppConfig.isUserType(AppConfig.PCLIENT_TYPE)) {
            return buildCitizenFields();
        }
        // An unrecognized user type yields null rather than an empty table.
        return null;
    }

    /**
     * Returns the number of form copies to print and, as a side effect, stores their function
     * names as the list value of the print entry.
     */
    public static int countPrintForms() {
        // Получаем конфигурацию
        ConfigSection section = AppContext.getInstance().lookup("init");
        ConfigEntry entry = section.getEntry("print");
        // Creates the print entry on first use, so the list can always be stored, even when
        // loading the print list fails.
        if (entry == null) {
            entry = new ConfigEntry("print", new com.melrinia.document.ObjectContent());
            section.addEntry(entry);
        }

        Vector forms = new Vector();

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Scenario.class.getResourceAsStream("res/print_list.xml"),
                                          "Cp1251"));

            XmlElement printList = new XmlElement();
            printList.parse(reader);
            // The list is grouped by user type: only the form elements under the element named
            // after the current type are read.
            Enumeration en = printList.selectElement(AppConfig.getCurrentUserType()).getChildren(
                    "form");
            while (en.hasMoreElements()) {
                XmlElement f = (XmlElement) en.nextElement();
                String function = f.getAttribute("function");
                XmlElement quantityEl = f.selectElement("quantity");

                // The quantity comes from the init property named by the quantity element. When
                // that property is null or empty, the element's number attribute is used instead.
                String quantityStr = (String) RegistrationHelper.getInitProperty(quantityEl.
                        getAttribute("property"));
                if (quantityStr == null || "".equals(quantityStr)) {
                    quantityStr = quantityEl.getAttribute("number");
                }
                int quantity = 1;
                try {
                    quantity = Integer.parseInt(quantityStr);
                    // Values below one are raised to one, so every printable form prints at least
                    // once: number 0 gives 1 copy, while 3 gives 3 copies.
                    quantity = Math.max(quantity, 1);
                } catch (NumberFormatException e) {
                    // некорректное количество - печатается один экземпляр
                }

                XmlElement property = f.selectElement("property");
                XmlElement question = f.selectElement("question");
                XmlElement verifications = f.selectElement("verifications");
                // A form is skipped before any copy is added when its property, the user's answer
                // or a missing required value rules it out.
                if (!isPrintable(property, question, verifications)) {
                    continue;
                }
                // Each copy is a separate entry: forms a with quantity 2 and b with quantity 1
                // give [a, a, b] and a return value of 3.
                for (int i = 0; i < quantity; i++) {
                    forms.add(function);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing resource, shows a warning chosen by exception type;
            // forms collected before the failure are still stored and counted.
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                                    Scenario.getInstance().getLocalizedString(
                                            e instanceof XmlTypeException ? "wrong_types" :
                                            "not_types"));
            e.printStackTrace();
        }
        entry.setValue("list", forms, "Vector");
        return forms.size();
    }

    /**
     * Decides whether one form prints. Without a property element, only the required values are
     * checked. Otherwise the named init property must be non-blank and must match, ignoring case,
     * the text of some value child. Action print then checks the required values; action question
     * asks the user and checks them only on button 0; any other action moves on to the next value
     * child.
     */
    private static boolean isPrintable(XmlElement property, XmlElement question,
                                       XmlElement verifications) {
        if (property == null) {
            return !validateRequiredValues(verifications);
        } else {
            String value = (String) RegistrationHelper.getInitProperty(property.getAttribute(
                    "name"));
            if (value == null || "".equals(value.trim())) {
                return false;
            }
            Enumeration en = property.getChildren("value");
            while (en.hasMoreElements()) {
                XmlElement v = (XmlElement) en.nextElement();
                if (!value.equalsIgnoreCase(v.getAttribute("text"))) {
                    continue;
                }
                String action = v.getAttribute("action");
                if ("print".equalsIgnoreCase(action)) {
                    return !validateRequiredValues(verifications);
                }
                if (!"question".equalsIgnoreCase(action)) {
                    continue;
                }

                if (question != null) {
                    Scenario scenario = Scenario.getInstance();
                    int button = WizardFrame.askYesNoCancel(
                            scenario.getLocalizedString(question.getAttribute("title")),
                            scenario.getLocalizedString(question.getAttribute("message")));
                    if (button == 0) {
                        return !validateRequiredValues(verifications);
                    }
                }
                // A matched question entry ends the search whether or not a question was asked, so
                // a declined question or a missing question element means the form is not printed.
                break;
            }
            return false;
        }
    }

    /**
     * Returns true when some required value is missing, so callers negate the result; a null
     * element means there is nothing to check. Only the first blank init property found is
     * reported, using the title and message keys of its value element.
     */
    private static boolean validateRequiredValues(XmlElement element) {
        if (element == null) {
            return false;
        }
        Enumeration en = element.getChildren("value");
        while (en.hasMoreElements()) {
            XmlElement v = (XmlElement) en.nextElement();
            String value = (String) RegistrationHelper.getInitProperty(v.getAttribute("name"));
            if (value == null || "".equals(value.trim())) {
                Scenario scenario = Scenario.getInstance();
                WizardFrame.showWarning(scenario.getLocalizedString(v.getAttribute("title")),
                                        scenario.getLocalizedString(v.getAttribute("message")));
                return true;
            }
        }
        return false;
    }

    /**
     * Формирует набор полей документа, общий для всех типов пользователя.
     *
     * @return Набор общих полей документа
     */
    private static Hashtable buildCommonFields() {
        Hashtable hash = new Hashtable();
        Scenario scenario = Scenario.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        // The key is used in both branches below for its public key bytes, so a private key must
        // be available before any document is built.
        PrivateKey key = CryptoHelper.getPrivateKey();
        // For a key stored on a token, the date, id and token id come from the scenario's key
        // values. For a file-stored key they come from the key itself, with the date formatted as
        // two-digit day, two-digit month and four-digit year.
        if (KeyStorageHelper.getInstance().getKeyStorage().isDevice()) {
            hash.put("key_create_date", nullToEmpty(Scenario.getInstance().getKeyValue("1")));
            hash.put("key_id", nullToEmpty(scenario.getKeyValue("0")));
            hash.put("token_id", nullToEmpty(scenario.getKeyValue("7")));
        } else {
            hash.put("key_create_date", df.format(key.getDate()));
            hash.put("key_id", key.getStringKeypairId());
            // Fixed text used as the token id for keys on an ordinary medium.
            hash.put("token_id", "Відсутній (звичайний носій)");
        }
        hash.put("bank_name",
                 nullToEmpty((String) RegistrationHelper.getInitProperty(
                         "certificate.print.bank_name")));
        hash.put("app_num",
                 nullToEmpty((String) RegistrationHelper.getInitProperty(
                         "certificate.print.app_num")));
        hash.put("app_name",
                 nullToEmpty((String) RegistrationHelper.getInitProperty(
                         "certificate.print.system_name")));
        // The public key bytes are rendered as hex text.
        hash.put("public_key", CodecUtils.bytesToHex(key.getPublicKeyBytes()));
        hash.put("sign_group", nullToEmpty(scenario.getKeyValue("24")));
        hash.put("url_root", nullToEmpty(scenario.getCodeBase().toString()));
        return hash;
    }

    private static Hashtable buildCitizenFields() {
        // ФИО, адрес, мобильный телефон, email, паспортные данные


        Hashtable hash = buildCommonFields();
        Scenario scenario = Scenario.getInstance();
        // Three client values are joined by single spaces, and a missing part keeps its spaces:
        // parts A, null and C give A, two spaces, then C.
        hash.put("FIO",
                 nullToEmpty(scenario.getClientValue("1")) + " " +
                 nullToEmpty(scenario.getClientValue("2")) + " " +
                 nullToEmpty(scenario.getClientValue("3")));
        hash.put("address", nullToEmpty(scenario.getClientValue("17")));
        hash.put("cell_phone", nullToEmpty(scenario.getClientValue("21")));
        hash.put("email", nullToEmpty(scenario.getClientValue("18")));
        hash.put("doc_issue_date", nullToEmpty(scenario.getClientValue("13")));
        hash.put("doc_seria", nullToEmpty(scenario.getClientValue("11")));
        hash.put("doc_number", nullToEmpty(scenario.getClientValue("12")));
        hash.put("issuer", nullToEmpty(scenario.getClientValue("14")));
        hash.put("header",
                 nullToEmpty((String) RegistrationHelper.getInitProperty(
                         "certificate.citizen.print.head")));
        return hash;
    }

    /**
     * Формирует набор полей документа для клиента юридического лица.
     *
     * @return Набор полей документа для клиента юридического лица
     */
    private static Hashtable buildCompanyFields() {
        // Собираем данные об организации и владельце сертификата в кучу.
        Hashtable hash = buildCommonFields();
        Scenario scenario = Scenario.getInstance();
        hash.put("org_name", nullToEmpty(scenario.getClientValue("1")));
        hash.put("address", nullToEmpty(scenario.getClientValue("2")));
        hash.put("phone", nullToEmpty(scenario.getClientValue("5")));
        hash.put("okpo", nullToEmpty(scenario.getClientValue("3")));
        hash.put("fax", nullToEmpty(scenario.getClientValue("6")));
        hash.put("email", nullToEmpty(scenario.getClientValue("7")));
        // The owner name joins key values 9, 8 and 10 in that order with single spaces, the same
        // way FIO is built in the citizen fields.
        hash.put("cert_owner_name",
                 nullToEmpty(scenario.getKeyValue("9")) + " " +
                 nullToEmpty(scenario.getKeyValue("8")) + " " +
                 nullToEmpty(scenario.getKeyValue("10")));
        hash.put("position", nullToEmpty(scenario.getKeyValue("11")));
        hash.put("header",
                 nullToEmpty((String) RegistrationHelper.getInitProperty(
                         "certificate.company.print.head")));
        return hash;
    }

    /**
     * Формирует набор полей документа для работника банка.
     *
     * @return Набор полей документа для работника банка
     */
    private static Hashtable buildEmployeeFields() {
        // Employee documents get no header entry, unlike the company and citizen builders.
        Hashtable hash = buildCommonFields();
        Scenario scenario = Scenario.getInstance();
        hash.put("fio", nullToEmpty(scenario.getClientValue("1")));
        hash.put("position", nullToEmpty(scenario.getClientValue("2")));
        hash.put("clock_number", nullToEmpty(scenario.getClientValue("4")));
        return hash;
    }

    /**
     * Возвращает "", если параметр равен null.
     *
     * @param aString String
     * @return String
     */
    private static String nullToEmpty(String aString) {
        // Keeps every stored value non-null, because Hashtable rejects null values.
        if (aString == null) {
            return "";
        } else {
            return aString;
        }
    }
}
