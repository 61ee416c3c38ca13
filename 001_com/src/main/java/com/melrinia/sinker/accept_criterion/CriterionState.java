/*
 * Acceptance states of a criterion, each with the integer code stored in rows and written to XML.
 */
package com.melrinia.sinker.accept_criterion;

public enum CriterionState {
    
    FOR_ACCEPTANCE(0),
    ACCEPTED(1),
    REJECTED(2),
    PARTIALLY_ACCEPTED(3);

    private final int code;

    CriterionState(int code) {
        this.code = code;
    }

    /**
     * Looks a state up by its code, e.g. 3 gives PARTIALLY_ACCEPTED; any code outside 0 to 3
     * throws.
     */
    public static CriterionState valueOf(int code) {
        for (CriterionState state : CriterionState.values()) {
            if (state.code == code)
                return state;
        }

        throw new IllegalArgumentException("Неизвестный код статуса критерия контроля: " + code);
    }
    
    public final int getCode() {
    	return code;
    }

    @Override
    public final String toString() {
        // Prints the code, not the name, so ACCEPTED shows as 1.
        return Integer.toString(code);
    }
}
