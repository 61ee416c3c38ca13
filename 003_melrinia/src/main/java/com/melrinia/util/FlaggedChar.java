package com.melrinia.util;

public class FlaggedChar extends DateMaskFormatter {
    private boolean flagged;

    public FlaggedChar(char c, boolean flagged) {
        super(c);
        this.flagged = flagged;
    }

    /**
     * Equality ignores the flag: two FlaggedChars with the same characters and length are equal even if
     * one is flagged and the other is not.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlaggedChar) {
            CharToken t = (CharToken) obj;
            return this.chars.equals(t.chars) && maxLength == t.maxLength;
        } else {
            return false;
        }
    }

    public boolean isFlagged() {
        return flagged;
    }
}
