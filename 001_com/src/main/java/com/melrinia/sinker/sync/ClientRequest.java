/*
 * Holds the identifiers parsed from one client request record. ClientRequests fills the fields
 * according to the request type and stores the object by id.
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
    public Long attachId;
    public String keyId;

    public ClientRequest(String type)
    {
        this.type = type;
    }

    public ClientRequest()
    {
    }

    /**
     * Lists only the non-null optional fields, in a fixed order: id 3, type read and extDocId 77
     * give 3={type=read;extDocId=77;};.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(id).append("={");
        buf.append("type=").append(type).append(";");
        if (intDocId != null)
            buf.append("intDocId=").append(intDocId).append(";");
        if (extDocId != null)
            buf.append("extDocId=").append(extDocId).append(";");
        if (attachId != null)
            buf.append("attachId=").append(attachId).append(";");
        if (keyId != null)
            buf.append("keyId=").append(keyId).append(";");
        if (beginDate != null)
            buf.append("beginDate=").append(beginDate).append(";");
        if (endDate != null)
            buf.append("endDate=").append(endDate).append(";");
        buf.append("};");

        return buf.toString();
    }
}
