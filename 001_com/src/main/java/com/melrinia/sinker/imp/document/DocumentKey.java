/*
 * Value key of a document identified by number, date, BIC and account, usable in hash-based
 * collections and serializable.
 */
package com.melrinia.sinker.imp.document;

import java.io.Serializable;

class DocumentKey implements Serializable
{
    private String numDoc;
    private String dateDoc;
    private String bic;
    private String account;

    String getNumDoc()
    {
        return numDoc;
    }

    void setNumDoc(final String numDoc)
    {
        this.numDoc = numDoc;
    }

    String getDateDoc()
    {
        return dateDoc;
    }

    void setDateDoc(final String dateDoc)
    {
        this.dateDoc = dateDoc;
    }

    String getBic()
    {
        return bic;
    }

    void setBic(final String bic)
    {
        this.bic = bic;
    }

    String getAccount()
    {
        return account;
    }

    void setAccount(final String account)
    {
        this.account = account;
    }

    /**
     * Joins the four fields with '|', e.g. "12|d|b|a"; a null field is appended as "null", so it
     * equals a field that holds that text.
     */
    private String buildKey()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(numDoc).append('|');
        sb.append(dateDoc).append('|');
        sb.append(bic).append('|');
        sb.append(account);
        return sb.toString();
    }

    /**
     * hashCode and equals both work on the same built string, so equal keys always hash alike; the
     * string is rebuilt on each call.
     */
    @Override
    public int hashCode()
    {
        return buildKey().hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof DocumentKey))
            return false;
        return buildKey().equals(((DocumentKey) obj).buildKey());
    }
}
