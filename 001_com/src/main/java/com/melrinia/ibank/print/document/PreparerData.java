/*
 * Holds the two maps that preparers fill, user data and bank data.
 */
package com.melrinia.ibank.print.document;

import java.util.HashMap;
import java.util.Map;

public class PreparerData {
    private final Map<String, Object> userData = new HashMap<>();

    private final Map<String, Object> bankData = new HashMap<>();

    Map<String, Object> getUserData() {
        return userData;
    }

    Map<String, Object> getBankData() {
        return bankData;
    }

    /**
     * The result is a new map that holds these same two map instances, so later writes to them
     * show through.
     */
    public Map<String, Object> getPreparedMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("user-data", userData);
        map.put("bank-data", bankData);
        return map;
    }
}
