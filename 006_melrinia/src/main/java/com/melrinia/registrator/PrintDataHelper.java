package com.melrinia.registrator;

import com.melrinia.util.XmlElement;
import com.melrinia.support.DataManager;
import com.melrinia.support.WrongTypeException;
import com.melrinia.support.DataRecord;
import com.melrinia.support.DataTable;
import com.melrinia.util.CodecUtils;
import com.melrinia.document.SimpleContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Класс для формирования данных для печати.
 */
public final class PrintDataHelper {
    private PrintDataHelper() {
        super();
    }

    /**
     * Формирует набор данных для формирования печатной формы. Содержимое
     * печатной формы зависит от типа пользователя. Набор полей совпадает с
     * полями электронной версии сертификата.
     *
     * @return набор данных для печати
     */
    public static Hashtable getDataForUserType() {
        AppBootstrap.initialize();
        // Only the first matching user type is used. A type that matches none of the three yields
        // null rather than an empty table, so callers must check for null.
        if (ClientSession.isUserType("client")) {
            return buildCompanyData();
        } else if (ClientSession.isUserType("employee")) {
            return buildEmployeeData();
        } else if (ClientSession.isUserType("pclient")) {
            return buildCitizenData();
        } else {
            return null;
        }
    }

    /**
     * Загружает список печатных форм исходя из типа пользователя.
     *
     * @return количество документов для печати
     */
    public static int loadPrintList() {
        // получаем список печатных форм
        DataTable initSection = DataManager.getInstance().getTable("init");
        DataRecord printItem = initSection.getRecord("print");
        if (printItem == null) {
            // Creates the "print" record on first use, so the list is always stored under
            // init/print even when no form qualifies.
            printItem = new DataRecord("print",
                                      new SimpleContent());
            initSection.addRecord(printItem);
        }
        Vector items = new Vector();

        try {
            // The print list resource is read as Cp1251. Any failure here or while walking the
            // forms is reported in one error dialog, and the items collected up to that point are
            // still stored.
            BufferedReader printListReader = new BufferedReader(new InputStreamReader(
                    Scenario.class.getResourceAsStream("res/print_list.xml"),
                    "Cp1251"));
            XmlElement printListNode = new XmlElement();
            printListNode.parse(printListReader);
            // Only forms under the node named after the current user type are considered. A
            // missing node throws, which lands in the catch below.
            for (Enumeration enForms = printListNode.getChild(ClientSession.getUserType()).
                         getChildren("form");
                                  enForms.hasMoreElements(); ) {
                XmlElement printForm = (XmlElement)enForms.nextElement();
                String function = printForm.getAttribute("function");
                XmlElement quantityNode = printForm.getChild("quantity");
                String quantityName = quantityNode.getAttribute("property");
                String quantity = (String)RegistrationHelper.getInitProperty(
                        quantityName);
                // An init property named by the "property" attribute overrides the fixed "number"
                // attribute. The fixed number is used only when the property is null or empty.
                if ((quantity == null) || "".equals(quantity)) {
                    quantity = quantityNode.getAttribute("number");
                }
                // The copy count defaults to 1 and is clamped to at least 1. For example, "0" or
                // "-3" gives 1, and "abc" or a missing value keeps 1.
                int q = 1;
                try {
                    q = Integer.parseInt(quantity);
                    q = Math.max(q, 1);
                } catch (NumberFormatException e) {
                }
                if (checkPrintCondition(printForm.getChild("property"),
                                        printForm.getChild("question"),
                                        printForm.getChild("verifications"))) {
                    // A form that passes the check is added q times, so a count of 3 adds the same
                    // function name three times in a row.
                    for (int i = 0; i < q; i++) {
                        items.add(function);
                    }
                }
            }
        } catch (Exception e) {
            MessageDialogs.showError(Scenario.getInstance().getString("error"),
                                    Scenario.getInstance().getString(
                    (e instanceof WrongTypeException) ?
                    "wrong_types" : "not_types"));
            e.printStackTrace();
        }
        printItem.setValue("list",
                                 items, "Vector"); // NOI18N

        // The return value equals the number of stored entries, with copies included.
        return items.size();
    }

    /**
     * Проверяет условие выбора печатаемых документов. P1 P1,1, ..., P1,k s1
     * s1,1, ..., s1,n1 v1 v1,1, ..., v1, m P2 P2,1, ..., P2,l s2 s2,1, ...,
     * s2,n2 v2 v2,1, ..., v2, m1 ... Pk Pk,1, ..., Pk,l sk sk,1, ..., sk,nk
     * vk vk,1, ..., vk,mk pi,j,si,j,vi,j - свойство init, т.е. произвольная
     * строка, в том числе без ограничений на символы pi - одна из констант [
     * print, question ], си - сообщение, выводимое при вопросе vi - лог. знач.
     * ;i=1,..k, j=1,..l
     *
     * @param print свойство из блока init, которое сравниваем
     * @param question сообщение, выводимое при вопросе
     * @param verifications проверки на допустимое значение
     *
     * @return нужно ли печатать документ
     */
    private static boolean checkPrintCondition(XmlElement print, XmlElement question,
                                               XmlElement verifications) {
        // With no property condition, a form is printed unless a required verification value is
        // empty.
        if (print == null) {
            return !hasEmptyValueName(verifications);
        }

        String value = (String)RegistrationHelper.getInitProperty(print.getAttribute("name"));

        // An empty or blank property value never prints the form, whatever the value rules say.
        if ((value != null) && !"".equals(value.trim())) {
            for (Enumeration enAtt = print.getChildren("value"); enAtt.hasMoreElements(); ) {
                XmlElement valueNode = (XmlElement)enAtt.nextElement();
                // The value is matched case-insensitively against each "text" attribute, and only
                // the first match decides the outcome.
                boolean equal = value.equalsIgnoreCase(valueNode.getAttribute("text"));

                if (equal) {
                    String action = valueNode.getAttribute("action");

                    if ("print".equalsIgnoreCase(action)) {
                        return !hasEmptyValueName(verifications);
                    } else if ("question".equalsIgnoreCase(action)) {
                        if (question != null) {
                            Scenario scenario = Scenario.getInstance();
                            // Only a YES answer prints the form. Any other answer, or a missing
                            // question node, falls through to the break and the method returns
                            // false.
                            if (MessageDialogs.showQuestion(
                                    scenario.getString(question.getAttribute("title")),
                                    scenario.getString(question.getAttribute("message")))
                                == JOptionPane.YES_OPTION)
                                return !hasEmptyValueName(verifications);
                        }
                        break;
                    }

                }
            }

            // A value that matches no entry, or matches one with an unknown action, does not print
            // the form.
            return false;
        } else {
            return false;
        }
    }

    /**
     * Проверяет, что у всех проверяемых свойств задано значение.
     *
     * @param verifications проверки на допустимое значение некоторого свойства
     *        print
     * @return true, если значение какого-либо свойства не задано
     */
    private static boolean hasEmptyValueName(XmlElement verifications) {
        // The method stops at the first empty property and shows its error. Later verifications
        // are neither checked nor reported.
        if (verifications == null)
            return false;

        for (Enumeration enValue = verifications.getChildren("value"); enValue.hasMoreElements(); ) {
            XmlElement value = (XmlElement)enValue.nextElement();
            String name = (String)RegistrationHelper.getInitProperty(value.
                    getAttribute("name"));

            if ((name == null) || "".equals(name.trim())) {
                Scenario scenario = Scenario.getInstance();
                MessageDialogs.showError(scenario.getString(value.getAttribute("title")),
                                        scenario.getString(value.getAttribute("message")));
                return true;
            }
        }

        return false;
    }


    private static Hashtable buildCommonData() {
        Hashtable result = new Hashtable();
        Scenario scenario = Scenario.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy"); // NOI18N
        PrivateKey privateKey = CryptoHelper.getPrivateKey();
        // для токена заполним нестандартные поля
        if (KeyStorageHelper.getInstance().getKeyStorage().isDevice()) {
          result.put("key_create_date", orEmpty(Scenario.getInstance().getUserField("1"))); // NOI18N

           result.put("key_id", orEmpty(scenario.getUserField("0"))); // NOI18N
           result.put("token_id", orEmpty(scenario.getUserField("7"))); // NOI18N

        } else {
          // The date is written as dd.MM.yyyy, for example 05.03.2021.
          result.put("key_create_date", format.format(privateKey.getDate())); // NOI18N
          result.put("key_id", privateKey.getStringKeypairId()); // NOI18N
          result.put("token_id", "Відсутній (звичайний носій)"); // NOI18N
        }
        result.put("bank_name", orEmpty((String)RegistrationHelper.getInitProperty("certificate.print.bank_name"))); // NOI18N
        result.put("app_num", orEmpty((String) RegistrationHelper.getInitProperty("certificate.print.app_num"))); // NOI18N
        result.put("app_name", orEmpty((String)RegistrationHelper.getInitProperty("certificate.print.system_name"))); // NOI18N

        // The public key is always read from the private key, even for a device, so the key must
        // already be set before printing.
        result.put("public_key", CodecUtils.bytesToHex(privateKey.getPublicKeyBytes())); // NOI18N
        result.put("sign_group", orEmpty(scenario.getUserField("24"))); // NOI18N
        // The code base must be non-null, since toString is called before orEmpty can guard it.
        result.put("url_root", orEmpty(scenario.getCodeBase().toString())); // NOI18N
        return result;
    }

    /**
     * Формирует набор данных для формирования печатной формы для физ. лица.
     * Набор полей совпадает с полями электронной версии сертификата.
     *
     * @return набор данных для печати
     */
    private static Hashtable buildCitizenData() {
        Hashtable result = buildCommonData();
        Scenario scenario = Scenario.getInstance();
        // The full name is joined from three client fields with single spaces. Missing parts
        // become empty strings, so the spaces remain.
        result.put("FIO", // NOI18N
               orEmpty(scenario.getClientField(
                       "1")) + " " + orEmpty(scenario.getClientField("2")) + " " + orEmpty(scenario.getClientField("3"))); //NOI18N
        result.put("address", orEmpty(scenario.getClientField("17"))); // NOI18N
        result.put("cell_phone", orEmpty(scenario.getClientField("21"))); // NOI18N
        result.put("email", orEmpty(scenario.getClientField("18"))); // NOI18N
        result.put("doc_issue_date", orEmpty(scenario.getClientField("13"))); // NOI18N
        result.put("doc_seria", orEmpty(scenario.getClientField("11"))); // NOI18N
        result.put("doc_number", orEmpty(scenario.getClientField("12")));
        result.put("issuer", orEmpty(scenario.getClientField("14")));

        result.put("header", orEmpty((String)RegistrationHelper.getInitProperty("certificate.citizen.print.head"))); // NOI18N
        return result;
    }


    /**
     * Формирует набор данных для формирования печатной формы для юр. лиц.
     * Набор полей совпадает с полями электронной версии сертификата.
     *
     * @return набор данных для печати
     */
    private static Hashtable buildCompanyData() {
        Hashtable result = buildCommonData();
        Scenario scenario = Scenario.getInstance();
        result.put("org_name", orEmpty(scenario.getClientField("1"))); // NOI18N
        result.put("address", orEmpty(scenario.getClientField("2"))); // NOI18N
        result.put("phone", orEmpty(scenario.getClientField("5"))); // NOI18N
        result.put("okpo", orEmpty(scenario.getClientField("3"))); // NOI18N
        result.put("fax", orEmpty(scenario.getClientField("6"))); // NOI18N
        result.put("email", orEmpty(scenario.getClientField("7"))); // NOI18N
        // The three user fields are joined with spaces in the order 9, 8, 10.
        result.put("cert_owner_name",
                   orEmpty(scenario.getUserField("9")) + " " + orEmpty(scenario.getUserField("8")) + " " + orEmpty(scenario.getUserField("10")));
        result.put("position", orEmpty(scenario.getUserField("11"))); // NOI18N
        result.put("header", orEmpty((String)RegistrationHelper.getInitProperty("certificate.company.print.head"))); // NOI18N
        return result;
    }

    /**
     * Формирует набор данных для формирования печатной формы для работника.
     * Набор полей совпадает с полями электронной версии сертификата.
     *
     * @return набор данных для печати
     */
    private static Hashtable buildEmployeeData() {
        Hashtable result = buildCommonData();
        Scenario scenario = Scenario.getInstance();
        result.put("fio", orEmpty(scenario.getClientField("1")));
        result.put("position", orEmpty(scenario.getClientField("2")));
        result.put("clock_number", orEmpty(scenario.getClientField("4")));
        return result;
    }

    /**
     * Turns null into "" so that every value can be stored in a Hashtable, which rejects null
     * values.
     */
    private static String orEmpty(String s) {
        return  s==null? "" : s;
    }
}
