/*
 * Registers two service ids, each with a relative path, a description and a no-cache mark. It maps
 * an id to a request path under a root prefix that defaults to "ibank". For example,
 * SEND_EXT_AUTH_SMS resolves to "/ibank/protected/SendExtAuthSms".
 */
package com.melrinia.harver.core;

import com.melrinia.util.XmlElement;

import java.util.Hashtable;
import java.util.Properties;

public class OriginatorIdentifier extends IbankConnector {

    @Override
    public void loadMappings(XmlElement conf, Hashtable resTable) {
        //Сервисы
        serviceNames.put("SEND_EXT_AUTH_SMS", "/protected/SendExtAuthSms");
        serviceDescriptions.put("SEND_EXT_AUTH_SMS", "Отправка СМС с одноразовым паролем");
        // Marks the service so that its responses are not cached.
        noCacheServices.add("SEND_EXT_AUTH_SMS");

        serviceNames.put("GET_ENABLE_OTP_TYPE", "/protected/GetEnableOptType");
        serviceDescriptions.put("GET_ENABLE_OTP_TYPE", "Получение доступных клиенту типов ОТП");
        noCacheServices.add("GET_ENABLE_OTP_TYPE");

        rootPath = "ibank";
        initialized = true;
    }

    @Override
    protected String resolveServicePath(String name) {
        String relPath = serviceNames.getProperty(name);
        // An id never registered through loadMappings throws instead of producing a path.
        if (relPath == null) {
            throw new IllegalArgumentException("Service with id=" + name + " not found!");
        } else {
            return "/" + rootPath + relPath;
        }
    }

    public void setAppPrefix(String prefix) {
        // The prefix applies to every later path lookup and replaces the default set in
        // loadMappings; calling loadMappings afterwards resets it.
        rootPath = prefix;
    }

    @Override
    public boolean containsName(String name, Properties props) {
        // The properties argument is ignored; only ids registered in serviceNames count.
        return serviceNames.getProperty(name) != null;
    }
}
