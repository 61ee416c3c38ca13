/*
 * Holds, per document id, the classes that prepare document content for printing. They are loaded
 * once, on the first getInstance call, from the table ref/jasper_preparers in the entity/sys_res
 * resource. Each table record becomes a FilterBuilder whose include list comes from BANK-PREPARERS
 * and whose exclude list comes from USER-PREPARERS. getBankPreparers and getUserPreparers each
 * join a built-in class list with the matching FilterBuilder list and create fresh instances on
 * every call. The doc/budget id bypasses the configuration entirely.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.export.content.BaseContentPreparer;
import com.melrinia.sinker.export.content.SignContentPreparer;
import com.melrinia.sinker.export.content.StampsContentPreparer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Реестр классов подготовки данных к печати
 */
public class PreparerRegistry {

    /**
     * Document id for which both getters return an empty list without consulting the loaded
     * configuration.
     */
    public static final String BUDGET_DOC_PATH = "doc/budget";

    private static final String BANK_PREPARERS_KEY = "BANK-PREPARERS";
    private static final String USER_PREPARERS_KEY = "USER-PREPARERS";

    /**
     * Built-in classes that getBankPreparers places, in this order, ahead of the configured
     * BANK-PREPARERS classes.
     */
    private static final List DEFAULT_USER_PREPARERS = Arrays.asList(BaseContentPreparer.class,
            StampsContentPreparer.class, SignContentPreparer.class);

    /**
     * Starting list that getUserPreparers copies before appending the configured USER-PREPARERS
     * classes.
     */
    private static final List BANK_DEFAULT_PREPARERS = new ArrayList();

    /**
     * Maps document id to FilterBuilder and is filled only in the constructor, so a later record
     * with a repeated ID replaces the earlier one.
     */
    private final Map preparersById;

    private static PreparerRegistry instance;

    private PreparerRegistry() {
        preparersById = new HashMap();
        // вся загрузка настроечных данных на основе ресурса
        try {
            // The service reply's data is cast to ObjectContent. If the preparers table is absent
            // from it, the map simply stays empty and every id gets only the built-in lists.
            ObjectContent ctx = (ObjectContent) TransportEngine.getInstance().send(
                    new ServiceRequest(null, "GET_RESOURCE", new String[] { "RID",
                    "entity/sys_res", "APP_NAME", "Harver" }, null)).data;
            RecordSet tbl = (RecordSet) ctx.get("ref/jasper_preparers");
            if (tbl != null) {
                Iterator it = tbl.values().iterator();
                while (it.hasNext()) {
                    ParameterMap rec = (ParameterMap) it.next();
                    FilterBuilder filter = new FilterBuilder();
                    String id = (String) rec.getValue("ID");
                    preparersById.put(id, filter);
                    // Both columns hold ;-separated class names, and parseClasses keeps the
                    // loadable ones in their given order.
                    filter.include(parseClasses((String) rec.getValue(BANK_PREPARERS_KEY)));
                    filter.exclude(parseClasses((String) rec.getValue(USER_PREPARERS_KEY)));
                }
            }
        } catch (Exception ex) {
            // Any failure while loading is logged and swallowed. The registry is still created,
            // and the map keeps the records processed before the failure.
            SinkerServer.logError("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438 \u0441\u043f\u0438\u0441\u043a\u0430 \u043a\u043b\u0430\u0441\u0441\u043e\u0432 \u0434\u043b\u044f \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430 \u043a \u043f\u0435\u0447\u0430\u0442\u0438", ex);
        }
    }

    public static PreparerRegistry getInstance() {
        // Created on the first call, so the resource request in the constructor runs only once and
        // later calls reuse the loaded map.
        if (instance == null) {
            instance = new PreparerRegistry();
        }
        return instance;
    }

    /**
     * Returns new instances of the user preparers configured for docId (USER-PREPARERS). The
     * budget path always gets an empty immutable list.
     */
    public List getUserPreparers(String docId) {
        List providers;
        if (BUDGET_DOC_PATH.equals(docId)) {
            providers = Collections.emptyList();
        } else {
            providers = new ArrayList(BANK_DEFAULT_PREPARERS);
            // Добавляем то, что заданно в ресурсе
            FilterBuilder filter = (FilterBuilder) preparersById.get(docId);
            if (filter != null) {
                // The exclude list holds the USER-PREPARERS classes, which are appended after the
                // copied starting list.
                providers.addAll(filter.excludes);
            }
            // Преобразуем классы в экземпляры
            List result = new ArrayList();
            Iterator it = providers.iterator();
            while (it.hasNext()) {
                Class cls = (Class) it.next();
                try {
                    // newInstance needs an accessible no-argument constructor. A class that fails
                    // this is printed and skipped, so the result can be shorter than the
                    // configured list.
                    result.add(cls.newInstance());
                } catch (InstantiationException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
            // Each call returns new instances in a new mutable list, whereas the budget branch
            // returns the shared immutable empty list.
            providers = result;
        }
        return providers;
    }

    /**
     * Returns new instances of the bank defaults (base, stamps, sign, in that order) followed by
     * the classes configured for docId (BANK-PREPARERS). The budget path always gets an empty
     * immutable list, and an id absent from the resource gets the defaults only.
     */
    public List getBankPreparers(String docId) {
        List providers;
        if (BUDGET_DOC_PATH.equals(docId)) {
            providers = Collections.emptyList();
        } else {
            providers = new ArrayList(DEFAULT_USER_PREPARERS);
            FilterBuilder filter = (FilterBuilder) preparersById.get(docId);
            if (filter != null) {
                // Configured classes are appended, not merged, so a class that is already a
                // built-in default is instantiated twice.
                providers.addAll(filter.includes);
            }
            List result = new ArrayList();
            Iterator it = providers.iterator();
            while (it.hasNext()) {
                Class cls = (Class) it.next();
                try {
                    // Same instantiation rule as in getUserPreparers: a class that cannot be
                    // created is printed and left out of the result.
                    result.add(cls.newInstance());
                } catch (InstantiationException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
            providers = result;
        }
        return providers;
    }

    private List parseClasses(String classNames) {
        List result = new ArrayList();
        if (classNames != null) {
            // "a.B;c.D" yields the classes B and D. Names are not trimmed, so a space around ";"
            // makes that name fail to load, and it is logged and dropped while the others are
            // kept.
            String[] classNameArr = classNames.split(";");
            for (int i = 0; i < classNameArr.length; i++) {
                try {
                    result.add(Class.forName(classNameArr[i]));
                } catch (ClassNotFoundException ex) {
                    SinkerServer.logError("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0435 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430: \u043a\u043b\u0430\u0441\u0441 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0438 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \u0434\u043b\u044f \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 "
                            + classNameArr[i] + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d.", ex);
                }
            }
        }
        return result;
    }
}
