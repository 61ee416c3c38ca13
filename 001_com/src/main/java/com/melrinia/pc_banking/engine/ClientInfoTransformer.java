/*
 * Turns client XML into nested maps and lists, serialises them as JSON for the client, and parses
 * that JSON back into ClientInfoData. clientXmlToJson fills four top-level keys: mainClientInfo
 * (the root's attr tags plus ContactInfo, ClientSettings, Multiclients and SalaryProject), banks,
 * permissions and an employeeInfo with an empty role. toClientInfoData reads back mainClientInfo,
 * permissions and banks from a stored ClientInfo's content, so employeeInfo is dropped on that
 * path. Most missing optional sections give empty maps or lists instead of errors.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс для преобразования информации о клиенте из XML в JSON формат, передаваемый на клиент.
 */
public class ClientInfoTransformer {

    /**
     * Permission value used when a ClientRights module element has no PERM attribute.
     */
    private static final String DEFAULT_PERMS = "r"; //в разделе ClientRights не все модули указывают права

    private ClientInfoTransformer() {}

    public static String clientXmlToJson(String xml) {
        XmlElement clientXml = XmlElement.makeFromString(xml);

        Map<String, Object> clientMap = new HashMap<String, Object>();

        Map<String, Object> mainClientInfo = convertMainClientInfo(clientXml);
        clientMap.put("mainClientInfo", mainClientInfo);

        // Each Bank element becomes one map, in enumeration order.
        List banksInfo = convertBanks(clientXml.getNodes("Bank"));
        clientMap.put("banks", banksInfo);

        Content permissions = convertClientRights(clientXml.getSingleNode("ClientRights"));
        clientMap.put("permissions", permissions);

        // The role is always the empty string; it is never read from the XML.
        HashMap<String, String> supHubEmployeeInfo = new HashMap<String, String>();
        supHubEmployeeInfo.put("role", "");
        clientMap.put("employeeInfo", supHubEmployeeInfo);

        String clientJson = OfflineUtils.formatToJson(clientMap);

        return clientJson;
    }

    public static ClientInfoData toClientInfoData(ClientInfo clientInfo) {
        Map<String, Object> clientInfoMap;
        try {
            // The content is expected to be JSON shaped like clientXmlToJson's output. The casts
            // are unchecked, and a missing key simply yields null, while a parse failure becomes
            // an IllegalStateException.
            clientInfoMap = OfflineUtils.parseObject(clientInfo.content, Map.class);
            Map<String, Object> mainClientInfo = (Map<String, Object>) clientInfoMap.get("mainClientInfo");
            Map<String, String> permissions = (Map<String, String>) clientInfoMap.get("permissions");
            List<Map<String, Object>> banksInfo = (List<Map<String, Object>>) clientInfoMap.get("banks");
            return new ClientInfoData(mainClientInfo, permissions, banksInfo);
        } catch (IOException e) {
            throw new IllegalStateException("Ошибка при преобразовании ClientInfo", e);
        }
    }

    private static Map<String, Object> convertMainClientInfo(XmlElement clientXml) {
        Map<String, Object> mainClientInfo = new HashMap<String, Object>();

        // The root's attr tags are merged flat into the map, so <attr NAME="INN" VAL="123"/> gives
        // "INN":"123". An attr named like one of the section keys put below is overwritten by that
        // section.
        mainClientInfo.putAll(convertAttTags(clientXml));

        XmlElement contactInfo = clientXml.getSingleNode("ContactInfo");
        mainClientInfo.put("ContactInfo", convertAttTags(contactInfo));

        XmlElement settings = clientXml.getSingleNode("ClientSettings");
        Map<String, Object> namedTags = convertNamedTags(settings, "Setting");
        mainClientInfo.put("ClientSettings", namedTags);

        XmlElement multiclients = clientXml.getSingleNode("Multiclients");
        mainClientInfo.put("Multiclients", convertMulticlients(multiclients));

        // The map is stored under the key "SalaryProject", matching the element name.
        XmlElement salaryProduct = clientXml.getSingleNode("SalaryProject");
        mainClientInfo.put("SalaryProject", convertAttTags(salaryProduct));

        return mainClientInfo;
    }

    private static List convertBanks(Enumeration<XmlElement> banksXml) {
        List<Map<String, Object>> banksInfo = new ArrayList<Map<String, Object>>();

        if (banksXml==null) {//если не найдено ни одного Bank, то не ругаться
            return banksInfo;
        }
        
        while (banksXml.hasMoreElements()) {
            banksInfo.add(convertBank(banksXml.nextElement()));
        }
        return banksInfo;
    }

    private static Map<String, Object> convertBank(XmlElement bankXml) {
        Map<String, Object> bankInfo = new HashMap<String, Object>();
        bankInfo.putAll(convertAttTags(bankXml));

        XmlElement contactInfo = bankXml.getSingleNode("ContactInfo");
        // Passing a null contactInfo makes this an immutable empty map.
        Map<String, Object> contactInfoMap = convertAttTags(contactInfo);
        // Like the other sections, a bank without ContactInfo is treated as empty, with no
        // phones.
        XmlElement phones = contactInfo == null ? null : contactInfo.getSingleNode("phones");
        // phones can only be non-null when contactInfo exists, so this put always goes into the
        // HashMap built from its attr tags, never into the immutable empty map.
        if (phones!=null)
          contactInfoMap.put("phones", convertPhones(phones));
        bankInfo.put("ContactInfo", contactInfoMap);

        // The derived BIC keys are merged flat into the bank map beside its attr tags.
        bankInfo.putAll(convertBics(bankXml.getNodes("BIC")));

        XmlElement accounts = bankXml.getSingleNode("ClientAccounts");
        List accountList = convertAccounts(accounts);
        bankInfo.put("Accounts", accountList);

        return bankInfo;
    }

    private static List<Map<String, String>> convertPhones(XmlElement phones) {
        List<Map<String, String>> phoneInfos = new ArrayList<Map<String, String>>();

        // Every child of phones, whatever its tag, becomes one attribute map.
        Enumeration phonesXml = phones.enumerateChildren();
        while(phonesXml.hasMoreElements()) {
            XmlElement phoneXml = (XmlElement) phonesXml.nextElement();
            phoneInfos.add(convertAttributes(phoneXml));
        }

        return phoneInfos;
    }

    private static Map<String, Object> convertBics(Enumeration<XmlElement> bics) {
        Map<String, Object> bicsInfo = new HashMap<String, Object>();
        while (bics.hasMoreElements()) {
            XmlElement bic = bics.nextElement();
            Map<String, String> bicInfo = convertAttributes(bic);
            // Example: <BIC TYPE="BIC" CODE="044" ACC="301"/> gives BIC_ACC=301, BIC_CODE=044 and
            // "044BIC" mapped to the full attribute map. A later BIC element of the same TYPE
            // overwrites the _CODE and _ACC keys.
            if ("BIC".equals(bicInfo.get("TYPE"))) {
                bicsInfo.put("BIC_ACC", bicInfo.get("ACC"));
            }
            // For TYPE IBANK the code is also stored under the literal key "IBANK_CODE+", next to
            // IBANK_CODE from the generic put below.
            if ("IBANK".equals(bicInfo.get("TYPE"))) {
                bicsInfo.put("IBANK_CODE+", bicInfo.get("CODE"));
            }
            bicsInfo.put(bicInfo.get("TYPE")+"_CODE", bicInfo.get("CODE"));
            bicsInfo.put(bicInfo.get("CODE") +bicInfo.get("TYPE"), bicInfo);
        }
        return bicsInfo;
    }

    private static List convertAccounts(XmlElement accounts) {
        List<Map<String, String>> accountsInfo = new ArrayList<Map<String, String>>();
        if (accounts!=null) { //если нет ни одного счета, то не ругаться
            // Only Account children are read; any other child of ClientAccounts is ignored.
            Enumeration<XmlElement> accountsXml = accounts.getNodes("Account");
            while (accountsXml.hasMoreElements()) {
                XmlElement accountXml = accountsXml.nextElement();
                accountsInfo.add(convertAttributes(accountXml));
            }
        }
        return accountsInfo;
    }

    private static Content convertClientRights(XmlElement clientRights) {
        Content rights = new Content();
        if (clientRights!=null) {//если нет ClientRights, то не ругаться
          Enumeration<XmlElement> rightsXml = clientRights.getNodes("module");
          while (rightsXml.hasMoreElements()) {
            XmlElement rightXml = rightsXml.nextElement();
            String name = rightXml.getStringAttribute("NAME");
            String perm = rightXml.getStringAttribute("PERM");
            // The opers module also exposes its useCUR and useRUR attributes as separate keys
            // prefixed with opers_.
            if ("opers".equals(name)) {
                rights.put("opers_useCUR", rightXml.getStringAttribute("useCUR"));
                rights.put("opers_useRUR", rightXml.getStringAttribute("useRUR"));
            }
            // Example: <module NAME="pay"/> gives pay="r". If a module NAME repeats, the later
            // element wins.
            rights.put(name, perm==null ? DEFAULT_PERMS : perm);
          }
        }
        return rights;
    }

    private static List<Content> convertMulticlients(XmlElement multiclientsXml) {
        if (multiclientsXml==null)
            return Collections.emptyList();
        Enumeration<XmlElement> multiclientXmls = multiclientsXml.getNodes("Multiclient");
        List<Content> multiclients = new ArrayList<Content>();
        while (multiclientXmls.hasMoreElements()) {
            XmlElement multiclientXml = multiclientXmls.nextElement();
            Content multiclientInfo = new Content();
            // Only ID and NAME are copied; any other Multiclient attribute is dropped.
            multiclientInfo.put("ID", multiclientXml.getStringAttribute("ID"));
            multiclientInfo.put("NAME", multiclientXml.getStringAttribute("NAME"));
            multiclients.add(multiclientInfo);
        }
        return multiclients;
    }

    private static Map<String, Object> convertAttTags(XmlElement element) {
        return convertNamedTags(element, "attr");
    }

    private static Map<String, Object> convertNamedTags(XmlElement setting, String innerTagName) {
        if (setting==null) {//если не найден внешний тэг, то не ругаться
            // The returned map is immutable, so a caller that adds entries must first make sure
            // the element exists, as convertBank does for phones.
            return Collections.emptyMap();
        }
        Map<String, Object> clientSettings = new HashMap<String, Object>();
        Enumeration<XmlElement> settings = setting.getNodes(innerTagName);
        while (settings.hasMoreElements()) {
            XmlElement element = settings.nextElement();
            // Each inner tag maps NAME to VAL. A repeated NAME keeps the last value, and a missing
            // VAL is stored as a null value.
            clientSettings.put(element.getStringAttribute("NAME"), element.getStringAttribute("VAL"));
        }
        return clientSettings;
    }

    private static Map<String, String> convertAttributes(XmlElement bic) {
        Map<String, String> bicInfo = new HashMap<String, String>();
        Enumeration keyEnum = bic.enumerateAttributeNames();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            String value = bic.getStringAttribute(key);
            // This keeps null values out, so each entry in the result has a non-null value.
            if (value!=null) { //пропускаем атрибуты без значения
                bicInfo.put(key, value);
            }
        }
        return bicInfo;
    }

}
