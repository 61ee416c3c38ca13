/*
 * Holds one client request as public mutable fields, namely a type plus optional document ids, key
 * id and date range, and renders it for logs as id={type=...;field=...;}; with each null optional
 * field left out.
 */
package com.melrinia.sinker.sync;

public class ClientRequest
{
    public String id;
    public String type;
    public String beginDate;
    public String endDate;
    public Long intDocId;
    public String extDocId;
    public String keyId;

    public ClientRequest(String type)
    {
        this.type = type;
    }

    public ClientRequest()
    {
    }

    @Override
    public String toString()
    {
        StringBuffer sbResult = new StringBuffer();
        sbResult.append(id).append("={");
        sbResult.append("type=").append(type).append(";");
        // Optional fields print only when non-null, so a request with id "3" and type "x" and
        // nothing else prints 3={type=x;};.
        if (intDocId != null)
            sbResult.append("intDocId=").append(intDocId).append(";");
        if (extDocId != null)
            sbResult.append("extDocId=").append(extDocId).append(";");
        if (keyId != null)
            sbResult.append("keyId=").append(keyId).append(";");
        if (beginDate != null)
            sbResult.append("beginDate=").append(beginDate).append(";");
        if (endDate != null)
            sbResult.append("endDate=").append(endDate).append(";");
        sbResult.append("};");
        return sbResult.toString();
    }
}
