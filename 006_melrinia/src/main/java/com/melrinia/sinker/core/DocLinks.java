/*
 * Holds one link between a linked item and a target item, each named by a type string and a
 * numeric id, together with a status. It converts the link to an XmlElement and reads one back.
 * Writing can put reference strings in place of the ids. Reading takes only the id attributes and
 * resets the status to 0.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.XmlElement;

public class DocLinks {
    public long   linkedId;
    public String linkedType;        
    public long   targetId;
    public String targetType;
    public long   xstatus;
    
    public String toString() {
        super.toString();
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append("linkedType=").append(linkedType).append("; ");
        buf.append("linkedId=").append(linkedId).append("; ");
        buf.append("targetType=").append(targetType).append("; ");
        buf.append("targetId=").append(targetId).append("; ");
        buf.append("status=").append(xstatus);
        buf.append("]");
        return buf.toString();
    }

    public XmlElement toXML() {
        return toXML(null, null);
    }

    public XmlElement toXML(String targetRef, String linked_ref) {
        // The element is named unlink only when xstatus is 9002. Any other value gives link,
        // including the 0 that fromXML sets.
        XmlElement xLink = new XmlElement(xstatus == 9002 ? "unlink" : "link");                                     
        xLink.setAttribute("linked-type", linkedType);
        // A non-null ref string replaces the numeric id, so the element carries either linked-id
        // or linked-ref, never both. The target side below follows the same rule.
        if (linked_ref == null) 
            xLink.setAttribute("linked-id",   Long.toString(linkedId));
        else 
            xLink.setAttribute("linked-ref",   linked_ref);            
        xLink.setAttribute("target-type", targetType);
        if (targetRef == null) 
            xLink.setAttribute("target-id",   Long.toString(targetId));
        else 
            xLink.setAttribute("target-ref", targetRef);
        return xLink;
    }
    
    /**
     * Long.parseLong throws NumberFormatException when an id attribute is not a decimal long. The
     * status is forced to 0 whatever the element's name was.
     */
    static public DocLinks fromXML(XmlElement xl) {
        DocLinks l  = new DocLinks();
        l.linkedType = xl.getAttribute("linked-type");
        l.linkedId   = Long.parseLong(xl.getAttribute("linked-id"));
        l.targetType = xl.getAttribute("target-type");
        l.targetId   = Long.parseLong(xl.getAttribute("target-id"));
        l.xstatus    = 0;
        return l;
    }
}
