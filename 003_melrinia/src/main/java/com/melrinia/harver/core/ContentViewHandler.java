/*
 * Turns a content-view request into a call to an interpreted function. It fetches the resource
 * "entity/<TYPE>" through the transport engine and caches it once per type in the "resources"
 * section of the application context. It builds the handler table from the resource's
 * "handlers/handler" field and picks the function named for the request's ACTION. It calls that
 * function with a single table holding the request context and the resource's non-null fields. Its
 * result comes back as a "content-view" response, and any failure comes back as an "error"
 * response.
 */
package com.melrinia.harver.core;

import com.melrinia.document.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.AppContext;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ContentViewHandler extends QueuedTaskThread {
    final String[] supportedActions = {"CREATE_VIEW"};
    final String[] typeCodes = {"cvtp"};

    @Override
    public void loadMappings(XmlElement config, Hashtable props) {
    }

    /**
     * Информация о сервисе
     *
     * @return -- наименование класса
     */
    @Override
    public String getIdentifier() {
        return this.getClass().getName();
    }

    @Override
    public synchronized void initialize() {
        start();
    }

    @Override
    protected Response executeTask(ServiceRequest request) {
        ServiceRequest resourceRequest = null;
        // Argument table for the called function; the request context goes in first under
        // "user-data", so a resource field with the same key overwrites it later.
        Hashtable container = new Hashtable();
        if (request.context != null) {
            container.put("user-data", request.context);
        }
        try {
            // A request with no TYPE parameter asks for "entity/null", since string concatenation
            // turns null into that text.
            resourceRequest = new ServiceRequest(null,
                    "GET_RESOURCE",
                    new String[]{"RID", "entity/" + request.parameters.getProperty("TYPE")},
                    null);

            Response response = TransportEngine.getInstance().send(resourceRequest);
            // A transport failure comes back as the response data rather than as a thrown
            // exception, so it is wrapped into an error response here.
            if (response.data instanceof Exception) {
                return new Response(request.queryName, (Exception) response.data, "error");
            } else {
                ObjectContent res = (ObjectContent) response.data;
                //Кэшируем ресурс
                AppContext appContext = AppContext.getInstance();
                ConfigSection cfs = appContext.lookup("resources");
                // The shared "resources" section is created and registered on first use.
                if (cfs == null) {
                    cfs = new ConfigSection("resources");
                    appContext.register(cfs);
                }

                // Only the first resource fetched for a type is cached; later fetches for that
                // type are used for this call but never replace the cached entry.
                if (cfs.getEntry(request.parameters.getProperty("TYPE")) == null) {
                    cfs.addEntry(new ConfigEntry(request.parameters.getProperty("TYPE"), res));
                }


                ActionTable at = new ActionTable((XmlElement) res.getFieldValue("handlers/handler"));

                //Пополним контейнер входными параметрами
                for (int i = 0; i < res.getNumKeys(); i++) {
                    String key = res.getKey(i);
                    // Fields with null values are skipped, so the function sees only keys that
                    // carry data.
                    if (res.getFieldValue(i) != null) {
                        container.put(key, res.getFieldValue(i));
                    }
                }
                //Получаем из реестра действие
                String functionCode = at.actions.getProperty(request.parameters.getProperty("ACTION", ""));
                if (functionCode == null) {
                    // Thrown here so that the catch below turns it into an error response naming
                    // the action.
                    throw new IllegalArgumentException("Handle for action " + request.parameters.getProperty("ACTION", "") + " not found !");
                }
                String funcName = functionCode;
                AttributeStore2 calledModule = null;
                // The code is split at its first dot: "orders.show" calls "show" in module
                // "orders", and "a.b.c" calls "b.c" in module "a". A code without a dot is called
                // with a null module.
                if (functionCode.indexOf(".") != -1) {
                    String moduleName = functionCode.substring(0, functionCode.indexOf("."));
                    calledModule = LispInterpreter.getInstance().getModule(moduleName);
                    funcName = functionCode.substring(functionCode.indexOf(".") + 1);
                }
                //Вызываем LISP функцию
                Vector arguments = new Vector();
                arguments.addElement(container);
                Object callObject = LispInterpreter.getInstance().callFunction(funcName, arguments, calledModule);

                return new Response(request.queryName, callObject, "content-view");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return new Response(request.queryName, e, "error");
        }
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public String[] listParameters() {
        return typeCodes;
    }

    @Override
    public void configure(Properties props) {
        // Properties can't be set on this handler; both configuration entry points always throw.
        throw (new IllegalArgumentException());
    }

    @Override
    public void applyProperties(Properties props) {
        throw (new IllegalArgumentException());
    }

    @Override
    public Enumeration listNames() {
        // Names the single action kind this handler accepts.
        return new ArrayEnumeration(supportedActions);
    }

    public void onEvent(String eventCode, String source, String params) {

    }

    @Override
    public void registerUrlMapping(String id, String pattern, String desc) {
    }

    @Override
    public synchronized void shutdown() {
    }

}
