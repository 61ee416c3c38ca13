package com.melrinia.util;

public class FlaggedChar extends DateMaskFormatter {
    private boolean flagged;

    public FlaggedChar(char c, boolean flagged) {
        super(c);
        this.flagged = flagged;
    }

    /**
     * Equality ignores the flag: two FlaggedChars with the same value and index are equal even if
     * one is flagged and the other is not.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlaggedChar) {
            CharToken t = (CharToken) obj;
            return this.value.equals(t.value) && index == t.index;
        } else {
            return false;
        }
    }

    public boolean isFlagged() {
        return flagged;
    }
}
