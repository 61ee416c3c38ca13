/*
 * Describes a link between a linked document and a target document, each given by type and numeric
 * id, plus a status. It writes the link to an XmlElement and reads one back.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.XmlElement;

public class DocLinks {
    public String linkedType;
    public long linkedId;
    public String targetType;
    public long targetId;
    public long xstatus;

    public String toString() {
        super.toString();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("linkedType=").append(linkedType).append("; ");
        sb.append("linkedId=").append(linkedId).append("; ");
        sb.append("targetType=").append(targetType).append("; ");
        sb.append("targetId=").append(targetId).append("; ");
        sb.append("status=").append(xstatus);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Passing two nulls makes both ends appear as numeric id attributes.
     */
    public XmlElement toXML() {
        return toXML(null, null);
    }

    /**
     * Note the argument order, target reference first. A non-null reference replaces the matching
     * id attribute, so the element carries either linked-ref or linked-id and never both.
     */
    public XmlElement toXML(String targetRef, String linkedRef) {
        // status 9002 marks a removed link
        XmlElement element = new XmlElement((xstatus == 9002L) ? "unlink" : "link");
        element.setAttribute("linked-type", linkedType);
        if (linkedRef == null) element.setAttribute("linked-id", Long.toString(linkedId));
        else element.setAttribute("linked-ref", linkedRef);
        element.setAttribute("target-type", targetType);
        if (targetRef == null) element.setAttribute("target-id", Long.toString(targetId));
        else element.setAttribute("target-ref", targetRef);

        return element;
    }

    /**
     * Reads only the id attributes, so an element written with ref attributes, or with a
     * non-numeric id, makes Long.parseLong throw NumberFormatException. The element name is not
     * checked, so an unlink element also comes back with status 0 and would be written again as
     * link.
     */
    public static DocLinks fromXML(XmlElement xmlElement) {
        DocLinks links = new DocLinks();
        links.linkedType = xmlElement.getAttribute("linked-type");
        links.linkedId = Long.parseLong(xmlElement.getAttribute("linked-id"));
        links.targetType = xmlElement.getAttribute("target-type");
        links.targetId = Long.parseLong(xmlElement.getAttribute("target-id"));
        links.xstatus = 0;

        return links;
    }
}
