/*
 * Mirrors the constants of a status enum found at runtime as instances of this class, each holding
 * the enum's integer code and name. When the class loads, init picks the first of two known enum
 * classes it can load. It reads each constant through an IStatusAdapter proxy and indexes the new
 * instance both by the enum constant and by its name. The ST_ constants and both get methods look
 * statuses up in that map, and since each status exists only once, code compares them with ==.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Состояние документа
 */
public class InfStatus {

    /**
     * Must stay above the ST_ constants. Static fields initialise in text order, so otherwise get
     * would read a null map and throw.
     */
    private static final Map<Object, InfStatus> STATES = init();

    /**
     * If a name is missing from the loaded enum, its constant is left null rather than causing a
     * failure.
     */
    public static final InfStatus ST_NEW                       = get("NEW");
    public static final InfStatus ST_ON_SIGN                   = get("ON_SIGN");
    public static final InfStatus ST_READY                     = get("READY");
    public static final InfStatus ST_ON_EXECUTE                = get("ON_EXECUTE");
    public static final InfStatus ST_ACCEPTED                  = get("ACCEPTED");
    public static final InfStatus ST_EXECUTED                  = get("EXECUTED");
    public static final InfStatus ST_ON_SUBMIT                 = get("ON_SUBMIT");
    public static final InfStatus ST_REJECTED                  = get("REJECTED");
    public static final InfStatus ST_DELETED_AFTER_REJECT      = get("DELETED_AFTER_REJECT");
    public static final InfStatus ST_FOR_ACCEPTANCE            = get("FOR_ACCEPTANCE");
    public static final InfStatus ST_NOT_ACCEPTED              = get("NOT_ACCEPTED");
    public static final InfStatus ST_IN_CATALOG                = get("IN_CATALOG");
    public static final InfStatus ST_DELIVERED_TO_CLIENT       = get("DELIVERED_TO_CLIENT");
    public static final InfStatus ST_SUSPECT                   = get("SUSPECT");
    public static final InfStatus ST_ON_PREPARATION            = get("ON_PREPARATION");
    public static final InfStatus ST_SCHEDULED                 = get("SCHEDULED");
    public static final InfStatus ST_SCHEDULED_CANCELED        = get("SCHEDULED_CANCELED");
    public static final InfStatus ST_SCHEDULED_EXECUTED        = get("SCHEDULED_EXECUTED");
    public static final InfStatus ST_ARCHIVED                  = get("ARCHIVED");
    public static final InfStatus ST_DRAFT                     = get("DRAFT");
    public static final InfStatus ST_STATUS_1001               = get("STATUS_1001");
    public static final InfStatus ST_STATUS_1002               = get("STATUS_1002");
    public static final InfStatus ST_NEW_LOCAL                 = get("NEW_LOCAL");
    public static final InfStatus ST_ON_SIGN_LOCAL             = get("ON_SIGN_LOCAL");
    public static final InfStatus ST_ON_SUBMIT_LOCAL           = get("ON_SUBMIT_LOCAL");
    public static final InfStatus ST_DELETED_LOCAL             = get("DELETED_LOCAL");
    public static final InfStatus ST_DRAFT_LOCAL               = get("DRAFT_LOCAL");

    private final int code;
    private final String name;

    /**
     * Private, so instances are made only in init, one per enum constant, which keeps ==
     * comparisons valid.
     */
    private InfStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int intValue() {
        return code;
    }

    public String name() {
        return name;
    }

    /**
     * The lookup uses the enum constant itself, so a constant from an enum other than the loaded
     * one gives null.
     */
    public static InfStatus get(Enum<?> e) {
        return STATES.get(e);
    }

    public static InfStatus get(String name) {
        return STATES.get(name);
    }

    /**
     * Compares by identity. A null actual value matches only a null entry, and with no expected
     * values the result is false.
     */
    public static boolean oneOf(InfStatus actual, InfStatus... expected) {
        for (InfStatus status : expected) {
            if (actual == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the first enum class, then the second, and fails the class load with
     * IllegalStateException if neither can be found.
     */
    private static Map<Object, InfStatus> init() {
        Map<Object, InfStatus> states = new HashMap<>();

        Class<Enum<?>> clazz;
        clazz = getStateClass("com.melrinia.ibank.document.Status");
        if (clazz == null) {
            clazz = getStateClass("com.melrinia.sinker.core.document.Status");
            if (clazz == null) {
                throw new IllegalStateException("Не найдено ни одной известной реализации статуса");
            }
        }
        for (Enum<?> e : clazz.getEnumConstants()) {
            // The proxy forwards intValue and name by name to the enum constant, so each supported
            // enum must have a public intValue method with no parameters.
            IStatusAdapter adapterImpl = InfProxy.castTo(IStatusAdapter.class, e);
            InfStatus status = new InfStatus(adapterImpl.intValue(), adapterImpl.name());
            // Each status gets two keys: the enum constant, for get(Enum), and its name string,
            // for get(String).
            states.put(e, status);
            states.put(adapterImpl.name(), status);
        }

        return Collections.unmodifiableMap(states);
    }

    /**
     * Loads the class through this class's own loader, and returns null for a missing class so
     * that init can try the next candidate.
     */
    @SuppressWarnings({"unchecked"})
    private static Class<Enum<?>> getStateClass(String name) {
        try {
            return (Class<Enum<?>>) InfStatus.class.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Для реализаций статуса
     * com.melrinia.ibank.document.Status и com.melrinia.sinker.core.document.Status
     */
    interface IStatusAdapter {
        /**
         * Used only as a view for InfProxy; both methods are matched by name on the enum constant.
         */
        int intValue();
        String name();
    }
}
