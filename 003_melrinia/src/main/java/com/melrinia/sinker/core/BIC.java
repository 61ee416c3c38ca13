package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

/**
 * Equality goes by bic alone, so bic must be non-null on the receiver.
 */
public class BIC extends CommonRef {
    public String bic; // БИК

    /**
     * Проверка на равенство
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BIC)) {
            return false;
        }
        return bic.equals(((BIC) obj).bic);
    }

    @Override
    public int hashCode() {
        // The hash follows bic, matching the value-based equals.
        return bic == null ? 0 : bic.hashCode();
    }

    /**
     * преобразование значения в дефолтный контент; не поддерживается
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Callers get null and must not dereference it.
        return null;
    }

    /** {@inheritDoc}*/
    @Override
    public String getExternalId() {
        // The bic doubles as the external id.
        return bic;
    }
}
