/*
 * Carries one action message (action, id, name, result code and two descriptions) between a
 * DefaultContent row and a ServiceResponse. The row constructor and toDefaultContent convert in
 * opposite directions. On the way in, empty strings become null; on the way out, null becomes "",
 * except for ACTION. The static factories fill only the fields their kind of message uses. Each
 * factory wraps the record in a ServiceResponse whose other two arguments are empty strings.
 */
package com.melrinia.sinker;

import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;

public class ActionRecord
{
    private String action;
    private String id;
    private String name;
    private String code;
    private String shortDesc;
    private String longDesc;

    /**
     * Private, so that only the factories build a record field by field.
     */
    private ActionRecord()
    {
    }

    public ActionRecord(DefaultContent row)
    {
        // Each field treats an absent value and an empty value alike and stores null.
        action = ( (row.getValue("ACTION") != null) && (!row.getValue("ACTION").equals("")) ) ? row.getValue("ACTION") : null;
        id = ( (row.getValue("ID") != null) && (!row.getValue("ID").equals("")) ) ? row.getValue("ID") : null;
        name = ( (row.getValue("NAME") != null) && (!row.getValue("NAME").equals("")) ) ? row.getValue("NAME") : null;
        code = ( (row.getValue("CODE") != null) && (!row.getValue("CODE").equals("")) ) ? row.getValue("CODE") : null;
        shortDesc = ( (row.getValue("SHORTDESC") != null) && (!row.getValue("SHORTDESC").equals("")) ) ? row.getValue("SHORTDESC") : null;
        longDesc = ( (row.getValue("LONGDESC") != null) && (!row.getValue("LONGDESC").equals("")) ) ? row.getValue("LONGDESC") : null;
    }

    public String getAction()
    {
        return action;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return code;
    }

    public String getShortDesc()
    {
        return shortDesc;
    }

    public String getLongDesc()
    {
        return longDesc;
    }

    /**
     * An info message has action "I" and code "OK"; shortDesc and longDesc stay null.
     */
    public static ServiceResponse createInfo(String id, String name)
    {
        ActionRecord ar = new ActionRecord();
        ar.action = "I";
        ar.id = id;
        ar.code = "OK";
        ar.name = name;
        return new ServiceResponse("", ar, "");
    }

    /**
     * The name argument goes into shortDesc, not name, so NAME comes out empty in
     * toDefaultContent.
     */
    public static ServiceResponse createUpdate(String id, String code, String name)
    {
        ActionRecord ar = new ActionRecord();
        ar.action = "U";
        ar.id = id;
        ar.code = code;
        ar.shortDesc = name;
        return new ServiceResponse("", ar, "");
    }

    public static ServiceResponse createUpdate(String id, String code, String shortDesc, String longDesc)
    {
        ActionRecord ar = new ActionRecord();
        ar.action = "U";
        ar.id = id;
        ar.code = code;
        ar.shortDesc = shortDesc;
        ar.longDesc = longDesc;
        return new ServiceResponse("", ar, "");
    }

    /**
     * Only action and longDesc are set; id, name and code stay null.
     */
    public static ServiceResponse createMessage(String action, String msg)
    {
        ActionRecord ar = new ActionRecord();
        ar.action = action;
        ar.longDesc = msg;
        return new ServiceResponse("", ar, "");
    }

    public DefaultContent toDefaultContent()
    {
        DefaultContent dc = new DefaultContent("");
        // ACTION is set without the "" fallback that every other field gets.
        dc.set("ACTION", getAction());
        dc.set("ID", getId() != null ? getId() : "");
        dc.set("NAME", getName() != null ? getName() : "");
        dc.set("CODE", getCode() != null ? getCode() : "");
        dc.set("SHORTDESC", getShortDesc() != null ? getShortDesc() : "");
        dc.set("LONGDESC", getLongDesc() != null ? getLongDesc() : "");
        return dc;
    }
}
