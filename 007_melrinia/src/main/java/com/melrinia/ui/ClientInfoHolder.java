package com.melrinia.ui;

import com.melrinia.service.ObjectContent;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;

/**
 * Информация о клиенте, прочитанная из XML ClientInfo: свойства клиента (теги attr NAME/VAL),
 * права по модулям (ClientRights/module NAME/PERM), банки (Bank с BIC) и счета
 * (Bank/ClientAccounts/Account).
 */
public class ClientInfoHolder {

    /**
     * Модули без PERM в ClientRights получают права только на чтение
     */
    private static final String DEFAULT_PERMS = "r";

    private final XmlElement root;

    public ClientInfoHolder(XmlElement xml) {
        this.root = xml;
    }

    /**
     * Возвращает свойство клиента (VAL тега attr с данным NAME)
     */
    public Object get(String name) {
        Enumeration attrs = root.getNodes("attr");
        while (attrs.hasMoreElements()) {
            XmlElement attr = (XmlElement) attrs.nextElement();
            if (name.equals(attr.getStringAttribute("NAME"))) {
                return attr.getStringAttribute("VAL");
            }
        }
        return null;
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public Object getProperty(String name) {
        return get(name);
    }

    /**
     * Ищет банк клиента по коду заданного типа (например, БИК: type "BIC")
     *
     * @return поля банка; ACC кода типа BIC стоит под именем BIC_ACC; null, если банк не найден
     */
    public ObjectContent lookup(String code, String type) {
        Enumeration banks = root.getNodes("Bank");
        while (banks.hasMoreElements()) {
            XmlElement bank = (XmlElement) banks.nextElement();
            Enumeration bics = bank.getNodes("BIC");
            while (bics.hasMoreElements()) {
                XmlElement bic = (XmlElement) bics.nextElement();
                if (type.equals(bic.getStringAttribute("TYPE")) && code != null
                        && code.equals(bic.getStringAttribute("CODE"))) {
                    ObjectContent record = readAttrs(bank);
                    if ("BIC".equals(type)) {
                        record.put("BIC_ACC", bic.getStringAttribute("ACC"));
                    }
                    return record;
                }
            }
        }
        return null;
    }

    public ObjectContent findRecord(String code, String type) {
        return lookup(code, type);
    }

    /**
     * Возвращает атрибуты счета клиента с данным ID; null, если счета нет
     */
    public ObjectContent getRecord(String id) {
        Enumeration banks = root.getNodes("Bank");
        while (banks.hasMoreElements()) {
            XmlElement accounts = ((XmlElement) banks.nextElement()).getSingleNode("ClientAccounts");
            if (accounts == null) {
                continue;
            }
            Enumeration list = accounts.getNodes("Account");
            while (list.hasMoreElements()) {
                XmlElement account = (XmlElement) list.nextElement();
                if (id.equals(account.getStringAttribute("ID"))) {
                    ObjectContent record = new ObjectContent();
                    Enumeration names = account.enumerateAttributeNames();
                    while (names.hasMoreElements()) {
                        String key = (String) names.nextElement();
                        record.put(key, account.getStringAttribute(key));
                    }
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Проверяет, что права клиента на модуль содержат данное право (например, "r")
     */
    public boolean hasRight(String module, String right) {
        XmlElement rights = root.getSingleNode("ClientRights");
        if (rights == null) {
            return false;
        }
        Enumeration modules = rights.getNodes("module");
        while (modules.hasMoreElements()) {
            XmlElement m = (XmlElement) modules.nextElement();
            if (module.equals(m.getStringAttribute("NAME"))) {
                String perm = m.getStringAttribute("PERM");
                return (perm == null ? DEFAULT_PERMS : perm).indexOf(right) != -1;
            }
        }
        return false;
    }

    public boolean hasAccess(String module, String right) {
        return hasRight(module, right);
    }

    private static ObjectContent readAttrs(XmlElement element) {
        ObjectContent record = new ObjectContent();
        Enumeration attrs = element.getNodes("attr");
        while (attrs.hasMoreElements()) {
            XmlElement attr = (XmlElement) attrs.nextElement();
            record.put(attr.getStringAttribute("NAME"), attr.getStringAttribute("VAL"));
        }
        return record;
    }
}
