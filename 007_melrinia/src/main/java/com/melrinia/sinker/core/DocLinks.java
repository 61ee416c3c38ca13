/*
 * Describes a link between a linked document and a target document, each given by a type and a
 * numeric id, plus a status that picks the XML element name. toXML writes it as a "link" or
 * "unlink" element and can put text references in place of the ids. fromXML reads only the id form
 * back.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.XmlElement;

public class DocLinks {

    public String linkedType;
    public long linkedId;
    public String targetType;
    public long targetId;
    public long xstatus;

    public DocLinks() {
    }

    @Override
    public String toString() {
        super.toString();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("linkedType=").append(this.linkedType).append("; ");
        sb.append("linkedId=").append(this.linkedId).append("; ");
        sb.append("targetType=").append(this.targetType).append("; ");
        sb.append("targetId=").append(this.targetId).append("; ");
        sb.append("status=").append(this.xstatus);
        sb.append("]");
        return sb.toString();
    }

    public XmlElement toXML(String targetRef, String linkedRef) {
        // Only xstatus 9002 yields "unlink"; every other value, including the 0 that fromXML sets,
        // yields "link".
        XmlElement compElement = new XmlElement((this.xstatus == 9002) ? "unlink" : "link");
        compElement.setValue("linked-type", this.linkedType);
        // A non-null ref replaces the matching numeric id element; for example, toXML("T1", null)
        // writes linked-id and target-ref.
        if (linkedRef == null) {
            compElement.setValue("linked-id", Long.toString(this.linkedId));
        } else {
            compElement.setValue("linked-ref", linkedRef);
        }
        compElement.setValue("target-type", this.targetType);
        if (targetRef == null) {
            compElement.setValue("target-id", Long.toString(this.targetId));
        } else {
            compElement.setValue("target-ref", targetRef);
        }
        return compElement;
    }

    public XmlElement toXML() {
        return this.toXML(null, null);
    }

    public static DocLinks fromXML(XmlElement xml) {
        DocLinks compRes = new DocLinks();
        compRes.linkedType = xml.getValue("linked-type");
        // Both ids must be present as decimal text, or Long.parseLong throws
        // NumberFormatException; ref elements are not read here.
        compRes.linkedId = Long.parseLong(xml.getValue("linked-id"));
        compRes.targetType = xml.getValue("target-type");
        compRes.targetId = Long.parseLong(xml.getValue("target-id"));
        compRes.xstatus = 0;
        return compRes;
    }
}
