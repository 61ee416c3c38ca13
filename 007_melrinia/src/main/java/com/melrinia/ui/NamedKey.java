package com.melrinia.ui;

/**
 * Учётные данные прокси: имя пользователя, пароль и признак сохранения пароля.
 */
public class NamedKey {

    private final String name;
    private final char[] key;
    private final boolean flagged;

    public NamedKey(String name, char[] key, boolean flagged) {
        this.name = name;
        this.key = key;
        this.flagged = flagged;
    }

    public String getName() {
        return name;
    }

    public char[] getKey() {
        return key;
    }

    /**
     * @return true, если пароль нужно сохранить
     */
    public boolean isFlagged() {
        return flagged;
    }
}
