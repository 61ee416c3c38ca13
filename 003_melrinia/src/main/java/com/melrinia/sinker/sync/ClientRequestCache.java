/*
 * Keeps client requests keyed by their request id so that later answers can be matched back to
 * what was asked. addRequest reads a one-child XML request, picks out the document id, key id or
 * date range according to the child's name, and stores a ClientRequest. The getters then look
 * those fields up by id and return null for unknown ids. A second table holds raw XML elements by
 * their id value, filled by putElement and read by getElement, and clear empties both tables.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;

public class ClientRequestCache {
    private Hashtable requests = new Hashtable();

    private Hashtable elements = new Hashtable();


    public void clear() {
	requests.clear();
	elements.clear();
    }

    
    public void addRequest(XmlElement xml) {
	addRequest(xml, null);
    }

    /**
     * Only a single child is accepted; its element name becomes the request type, and the id comes
     * from the outer element. Inserts, imports, new signatures, link and unlink carry no external
     * id, and any type outside the listed groups raises an exception. An existing entry with the
     * same id is replaced.
     */
    public void addRequest(XmlElement xml, Long docId) {
	if (xml.getChildCount() > 1)
	    throw new RuntimeException("Такие запросы не поддерживаются");
	XmlElement child = xml.getChildrenList().elementAt(0);
	String type = child.getName();
	String id = xml.getValue("id");

	ClientRequest request = new ClientRequest(type);
	String externalId = null;
	if (!("insert_doc".equals(type) || "import_doc".equals(type) || "insert_sign".equals(type) || "link".equals(type) || "unlink".equals(type))) {
	    if ("update_doc".equals(type) || "delete_doc".equals(type) || "readed".equals(type)) {
		externalId = child.getChildValue("id");
	    } else if ("sign_doc".equals(type) || "update_sign".equals(type)) {
		externalId = child.getChildValue("id");
                // Scans every child; if several signature elements appear, the last one's keyId is
                // the one kept.
                for (Enumeration e = child.getChildren();
                   e.hasMoreElements();
                   ) {
                    XmlElement ae = (XmlElement)e.nextElement();
                    if ("signature".equals(ae.getName())) {
                      request.keyId = ae.getChildValue("keyId");
                    }
		}
	    } else if ("change_doc_state".equals(type) || "save_rcpt".equals(type)) {
		externalId = child.getValue("doc_id");
	    } else if ("opers".equals(type) || "rates".equals(type) || "equaring".equals(type) ||
		       "aquiring".equals(type) || "credit_opers".equals(type) || "deposit_opers".equals(type) ||
		       "sks_opers".equals(type) || "cc_opers".equals(type)) {
		request.beginDate = child.getChildValue("begin");
		request.endDate = child.getChildValue("end");
            } else if ("add".equals(type) || "update".equals(type) || "delete".equals(type)) {
                externalId = child.getChildValue("id");
	    } else {
                throw new RuntimeException("Необрабатываемый тип запроса - " + type);
            }
	}
	// docId is kept as the internal document id only when given, so the one-argument overload
	// leaves it unset.
	if (docId != null)
	    request.intDocId = docId;
	if (externalId != null)
	    request.extDocId = externalId;
	request.id = id;
	requests.put(id, request);
    }

    public String getType(String id) {
	String type = null;
        ClientRequest request = getRequest(id);
        if (request != null)
          type = request.type; 
	return type;
    }

    public Long getIntDocId(String id) {
	Long intDocId = null;
	ClientRequest request = (ClientRequest) requests.get(id);
	if (request != null)
	    intDocId = request.intDocId;
	return intDocId;
    }

    public String getExtDocId(String id) {
	String extDocId = null;
	ClientRequest request = (ClientRequest) requests.get(id);
	if (request != null)
	    extDocId = request.extDocId;
	return extDocId;
    }

    public String getBeginDate(String id) {
	String beginDate = null;
	ClientRequest request = (ClientRequest) requests.get(id);
	if (request != null)
	    beginDate = request.beginDate;
	return beginDate;
    }

    public String getEndDate(String id) {
	String endDate = null;
	ClientRequest request = (ClientRequest) requests.get(id);
	if (request != null)
	    endDate = request.endDate;
	return endDate;
    }

    public String getKeyId(String id) {
        String keyId = null;
	ClientRequest request = (ClientRequest) requests.get(id);
	if (request != null)
	    keyId = request.keyId;
	return keyId;
    }

    public String toString(String id) {
	return ((ClientRequest) requests.get(id)).toString();
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer();

	for (Enumeration e = requests.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    sb.append(requests.get(key));
	}
	return sb.toString();
    }

    private ClientRequest getRequest(String id) {
	return (ClientRequest) requests.get(id);
    }

    public void putRequest(String id, ClientRequest request) {
	requests.put(id, request);
    }

    /**
     * Places each request at the array index given by its id parsed as an integer, so ids must be
     * distinct numbers from 0 to size-1; for example, ids 0, 1 and 2 fill a three-slot array.
     */
    public ClientRequest[] getRequests() {
        ClientRequest[] cr = null;
	if (requests != null) {
	    cr = new ClientRequest[requests.size()];
	    for (Enumeration en = requests.elements(); en.hasMoreElements(); ) {
		ClientRequest el = (ClientRequest) en.nextElement();
		cr[Integer.parseInt(el.id)] = el;
	    }
	}
	return cr;
    }

    /**
     * Keyed by the element's own id value, so a later element with the same id replaces the
     * earlier one.
     */
    public void putElement(XmlElement element) {
        elements.put(element.getValue("id"), element);
    }

    public XmlElement getElement(String id) {
        return (XmlElement) elements.get(id);
    }

}
