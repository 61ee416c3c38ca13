/*
 * Sends a GET_CLIENT_TOKENS request to the server and converts the XML reply into nested maps and
 * lists. getClientTokens returns null in three cases: no sync process is running, the reply is an
 * Exception, or the converted map lacks a PAYMENT key. Otherwise toMap walks the element tree
 * recursively, and toList turns the SMS, MAC and OTP elements into lists.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.Worker;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SyncGetClientTokensHelper {

    Map<String, Object> getClientTokens() throws SinkerException {
        if (!Worker.isSynchProcess()) {
            return null;
        }
        ServerRequest serverRequest = new ServerRequest("GET_CLIENT_TOKENS");
        // Errors are asked for as data (ignoreError true), so a failed request gives null here
        // instead of throwing.
        Object serverResponseData = new RemoteHelper().delegate(serverRequest, true);
        if (serverResponseData instanceof Exception) {
            return null;
        }
        // Any payload that is neither an Exception nor an XmlElement makes this cast fail.
        Map<String, Object> xmlHashtable = toMap((XmlElement) serverResponseData);
        if (!xmlHashtable.containsKey("PAYMENT")) {
            return null;
        }
        return xmlHashtable;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toMap(XmlElement xmlElement) {
        Map<String, Object> xmlHashtable = new HashMap<>();
        for (Enumeration<XmlElement> enumChildren = xmlElement.enumerateChildren(); enumChildren.hasMoreElements();) {
            XmlElement child = enumChildren.nextElement();
            String childName = child.getName();
            // SMS, MAC and OTP children become lists of attribute maps, and every other child
            // becomes a nested map. A repeated child name overwrites the earlier entry.
            if ("SMS".equals(childName) || "MAC".equals(childName) || "OTP".equals(childName)) {
                xmlHashtable.put(childName, toList(child));
            } else {
                xmlHashtable.put(childName, toMap(child));
            }
        }
        return xmlHashtable;
    }

    @SuppressWarnings("unchecked")
    private List<Object> toList(XmlElement xmlElement) {
        List<Object> xmlList = new ArrayList<>();
        for (Enumeration<XmlElement> enumChildren = xmlElement.enumerateChildren(); enumChildren.hasMoreElements();) {
            XmlElement child = enumChildren.nextElement();
            // Only each child's attributes are kept, as strings; its own children and text are
            // dropped. For example, <X a="1"/> becomes {a=1}.
            Map<String, Object> xmlHashtable = new HashMap<>();
            for (Enumeration<String> enumAttributes = child.enumerateAttributeNames(); enumAttributes.hasMoreElements();) {
                String attribute = enumAttributes.nextElement();
                xmlHashtable.put(attribute, child.getStringAttribute(attribute));
            }
            xmlList.add(xmlHashtable);
        }
        return xmlList;
    }
}
