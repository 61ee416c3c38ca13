/*
 * Immutable entry in a document's history: who acted (name, position, login, subject type), when,
 * with which key and sign level, the resulting state, and an integer action code. The action code
 * is looked up in a fixed table of signing and confirmation actions. That lookup decides whether
 * the record counts as a signature and supplies its short name.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InfHistoryRecord {

    /**
     * Поле действия
     */
    public final static int AT_SIGN = 1;
    public final static int AT_OTP_CONFIRM = 14;
    public final static int AT_MTP_CONFIRM = 17;
    public final static int AT_TAN_CONFIRM = 18;
    public final static int AT_CONFIRM = 19;
    public final static int AT_SMS_CONFIRM = 30;
    public final static int AT_MAC_CONFIRM = 31;
    /**
     * This code is not in the signing table, so a record for reading a document never counts as a
     * signature.
     */
    public final static int AT_READ_DOCUMENT = 33;
    public final static int AT_EXPORT_AND_SIGN = 39;
    public final static int AT_EXECUTE_AND_SIGN = 40;
    public final static int AT_AGSES_CONFIRM = 41;
    public final static int AT_DELIVERY_AND_SIGN = 42;
    public final static int AT_ACCEPT_CRITERION_GROUP_AND_SIGN = 43;
    public final static int AT_VSK_CONFIRM = 51;
    public final static int AT_SIGN_WITH_VISUALIZATION = 47;
    public final static int AT_DISPOSE_AND_SIGN = 52;

    /**
     * Built once when the class loads and unmodifiable after that; keys are action codes and
     * values are the names returned by getActionTypeWithSignName.
     */
    private final static Map<Integer, String> ACTION_TYPES_WITH_SIGN = initActionTypesWithSign();

    private final int signLevel;
    private final int subjectType;
    private final String keyId;
    private final Date actionTime;
    private final InfStatus stateCode;
    private final String description;
    private final String subjectName;
    private final String subjectPosition;
    private final int actionCode;
    private final String subjectLogin;

    /**
     * Every value is stored as passed, so a null state or action time stays null.
     */
    public InfHistoryRecord(int signLevel, int subjectType, String keyId, Date actionTime, InfStatus stateCode,
            String description, String subjectName, String subjectPosition, int actionCode, String subjectLogin) {
        this.signLevel = signLevel;
        this.subjectType = subjectType;
        this.keyId = keyId;
        this.actionTime = actionTime;
        this.stateCode = stateCode;
        this.description = description;
        this.subjectName = subjectName;
        this.subjectPosition = subjectPosition;
        this.actionCode = actionCode;
        this.subjectLogin = subjectLogin;
    }

    public int getSignLevel() {
        return signLevel;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public String getKeyId() {
        return keyId;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public InfStatus getStateCode() {
        return stateCode;
    }

    public String getDescription() {
        return description;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubjectPosition() {
        return subjectPosition;
    }

    public int getActionCode() {
        return actionCode;
    }

    public String getSubjectLogin() {
        return subjectLogin;
    }

    /**
     * True for every code in the signing table, including codes whose name is "none", such as
     * AT_CONFIRM and AT_DELIVERY_AND_SIGN.
     */
    public boolean isActionTypeWithSign() {
        return ACTION_TYPES_WITH_SIGN.containsKey(actionCode);
    }

    /**
     * Returns "none" both for codes outside the table and for table entries named "none", so the
     * name alone cannot tell these cases apart; isActionTypeWithSign can. Example:
     * AT_READ_DOCUMENT gives "none".
     */
    public String getActionTypeWithSignName() {
        String name = ACTION_TYPES_WITH_SIGN.get(actionCode);
        return (name == null) ? "none" : name;
    }

    /**
     * Registers fifteen of the sixteen action codes, leaving out only AT_READ_DOCUMENT. Three of
     * the registered codes (confirm, delivery and accept-criterion-group) are named "none".
     */
    private static Map<Integer, String> initActionTypesWithSign() {
        Map<Integer, String> result = new HashMap<>();
        result.put(AT_SIGN, "sign");
        result.put(AT_EXECUTE_AND_SIGN, "execute_and_sign");
        result.put(AT_EXPORT_AND_SIGN, "export_and_sign");
        result.put(AT_OTP_CONFIRM, "otp");
        result.put(AT_MTP_CONFIRM, "mtp");
        result.put(AT_TAN_CONFIRM, "tan");
        result.put(AT_MAC_CONFIRM, "mac");
        result.put(AT_AGSES_CONFIRM, "agses");
        result.put(AT_CONFIRM, "none");
        result.put(AT_SMS_CONFIRM, "sms");
        result.put(AT_DELIVERY_AND_SIGN, "none");
        result.put(AT_ACCEPT_CRITERION_GROUP_AND_SIGN, "none");
        result.put(AT_SIGN_WITH_VISUALIZATION, "sign_with_visualization");
        result.put(AT_VSK_CONFIRM, "vsk");
        result.put(AT_DISPOSE_AND_SIGN, "dispose_and_sign");

        return Collections.unmodifiableMap(result);
    }
}
