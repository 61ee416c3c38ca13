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
        // The inherited hash is kept while equals is value-based; two equal BICs may still hash
        // differently in hashed collections.
        return super.hashCode();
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
