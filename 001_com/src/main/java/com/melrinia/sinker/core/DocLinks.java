/*
 * Link from a linked object to a target object, each given by type and numeric id, plus a status;
 * toXML writes it as an XML element and fromXML rebuilds a link from such an element.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.XmlElement;

/**
 * Класс для хранения информации о связи двух объектов
 * и её представления в XML для импорта/экспорта.
 */
public class DocLinks extends JeevesOrm {

    public String linkedType;
    public long linkedId;
    public String targetType;
    public long targetId;
    /**
     * Only the value 9002 changes the XML output, turning the element into unlink; fromXML sets it
     * to 0.
     */
    public long xstatus;

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");

        sb.append("linkedType=").append(linkedType).append("; ");
        sb.append("linkedId=").append(linkedId).append("; ");

        sb.append("targetType=").append(targetType).append("; ");
        sb.append("targetId=").append(targetId).append("; ");

        sb.append("status=").append(xstatus);

        sb.append("]");
        return sb.toString();
    } //toString

    public XmlElement toXML() {
        // Writes numeric ids for both ends.
        return toXML(null, null);
    }

    /**
     * A non-null ref replaces that end's id attribute, e.g. targetRef "t1" writes target-ref="t1"
     * and no target-id.
     */
    public XmlElement toXML(String targetRef, String linkedRef) {
        // статус 9002 означает удаление связи
        XmlElement xml = new XmlElement(xstatus == 9002L? "unlink": "link");

        xml.setAttribute("linked-type", this.linkedType);
        if (linkedRef == null)
            xml.setAttribute("linked-id", Long.toString(this.linkedId));
        else
            xml.setAttribute("linked-ref", linkedRef);
        xml.setAttribute("target-type", this.targetType);
        if (targetRef == null)
            xml.setAttribute("target-id", Long.toString(this.targetId));
        else
            xml.setAttribute("target-ref", targetRef);

        return xml;
    } //toXML

    /**
     * Reads only linked-id and target-id, so an element written with a ref lacks the value
     * parseLong needs; the element name is not checked, so an unlink element also comes back with
     * xstatus 0, and a non-numeric id throws NumberFormatException.
     */
    public static DocLinks fromXML(XmlElement xml) {
        DocLinks link = new DocLinks();

        link.linkedType = xml.getStringAttribute("linked-type");
        link.linkedId = Long.parseLong(xml.getStringAttribute("linked-id"));
        link.targetType = xml.getStringAttribute("target-type");
        link.targetId = Long.parseLong(xml.getStringAttribute("target-id"));
        link.xstatus = 0; // by default

        return link;
    } //fromXML

} //class DocLinks
