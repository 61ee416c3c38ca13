/*
 * Keeps one exchange's client requests in a Hashtable keyed by request id. register parses a
 * record whose child element names the request type, pulls out the identifiers that type carries
 * and stores a ClientRequest. The getters look those values up by id and return null for unknown
 * ids. disposeRequDatas empties the table, and toArray rebuilds the requests as an array indexed
 * by their numeric ids.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;

public class ClientRequests
{

    private Hashtable requests = new Hashtable();

    /**
     * Removes every request, after which every lookup returns null.
     */
    public void disposeRequDatas()
    {
        requests.clear();
    }

    /**
     * Registers with no internal document id.
     */
    public void register(XmlElement record)
    {
        register(record, null);
    }

    public void register(XmlElement record, Long intDocId)
    {
        // A record with more than one child is rejected; otherwise the first child is read as the
        // request.
        if (record.countChildren() > 1)
            throw new RuntimeException("Такие запросы не поддерживаются");

        XmlElement requElem = record.getChildren().elementAt(0);

        String requElemName = requElem.getName();
        String id = record.getStringAttribute("id");
        String extDocId = null;
        String attachId = null;

        ClientRequest request = new ClientRequest(requElemName);

        if ("insert_doc".equals(requElemName) || "insert_sign".equals(requElemName)
                || "state_charges".equals(requElemName) || "link".equals(requElemName)
                || "unlink".equals(requElemName))
        {
            // для этих запросов идентификаторы из элемента не извлекаются
        } else if ("update_doc".equals(requElemName) || "delete_doc".equals(requElemName))
        {
            extDocId = requElem.getProperty("id");
        } else if ("sign_doc".equals(requElemName) || "update_sign".equals(requElemName))
        {
            extDocId = requElem.getProperty("id");
            // ищем ключ подписи
            Enumeration signElems = requElem.enumerateChildren();
            // Each signature child overwrites keyId, so with several signatures the last one's
            // keyId is kept.
            while (signElems.hasMoreElements())
            {
                XmlElement signElem = (XmlElement) signElems.nextElement();
                if ("signature".equals(signElem.getName()))
                    request.keyId = signElem.getProperty("keyId");
            }
        } else if ("change_doc_state".equals(requElemName) || "save_rcpt".equals(requElemName)
                || "read".equals(requElemName))
        {
            extDocId = requElem.getProperty("doc_id");
        } else if ("insert_attach".equals(requElemName) || "delete_attach".equals(requElemName))
        {
            attachId = requElem.getProperty("id");
            extDocId = requElem.getProperty("doc_id");
        } else if ("messages".equals(requElemName) || "opers".equals(requElemName) || "rates".equals(requElemName))
        {
            // Date-range requests keep begin and end as raw strings without parsing them.
            request.beginDate = requElem.getProperty("begin");
            request.endDate = requElem.getProperty("end");
        } else if ("add".equals(requElemName) || "update".equals(requElemName) || "delete".equals(requElemName))
        {
            extDocId = requElem.getProperty("id");
        } else
            throw new RuntimeException("Необрабатываемый тип запроса - " + requElemName);

        if (intDocId != null)
            request.intDocId = intDocId;
        if (extDocId != null)
            request.extDocId = extDocId;
        // The attachment id must be numeric text, because Long.valueOf throws
        // NumberFormatException otherwise.
        if (attachId != null)
            request.attachId = Long.valueOf(attachId);
        request.id = id;

        // A second record with the same id replaces the first, and Hashtable rejects a null id
        // with NullPointerException.
        requests.put(id, request);

    }

    public String getType(String requId)
    {
        String type = null;

        ClientRequest request = getClientRequest(requId);
        if (request != null)
            type = request.type;

        return type;
    }

    public Long getIntDocId(String requId)
    {
        Long intDocId = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            intDocId = request.intDocId;

        return intDocId;
    }

    public String getExtDocId(String requId)
    {
        String extDocId = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            extDocId = request.extDocId;

        return extDocId;
    }

    public Long getAttachId(String requId)
    {
        Long attachId = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            attachId = request.attachId;

        return attachId;
    }

    public String getBeginDate(String requId)
    {
        String beginDate = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            beginDate = request.beginDate;

        return beginDate;
    }

    public String getEndDate(String requId)
    {
        String endDate = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            endDate = request.endDate;

        return endDate;
    }

    public String getKeyId(String requId)
    {
        String keyId = null;

        ClientRequest request = (ClientRequest) requests.get(requId);
        if (request != null)
            keyId = request.keyId;

        return keyId;
    }

    public String toString(String requId)
    {
        // requId must be registered, because the lookup result is dereferenced directly.
        ClientRequest request = (ClientRequest) requests.get(requId);
        return request.toString();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Requests are joined in the Hashtable's key order, which need not match the order in
        // which they were registered.
        Enumeration en = requests.keys();
        while (en.hasMoreElements())
        {
            String id = (String) en.nextElement();
            buf.append(requests.get(id));
        }

        return buf.toString();
    }

    private ClientRequest getClientRequest(String requId)
    {
        return (ClientRequest) requests.get(requId);
    }

    /**
     * Stores the request under requId without parsing it, and the request's own id field is not
     * compared with requId.
     */
    public void setClientRequest(String requId, ClientRequest request)
    {
        requests.put(requId, request);
    }

    public ClientRequest[] toArray()
    {
        ClientRequest[] requestArr = null;

        if (requests != null)
        {
            requestArr = new ClientRequest[requests.size()];

            Enumeration e = requests.elements();
            while (e.hasMoreElements())
            {
                ClientRequest request = (ClientRequest) e.nextElement();
                // Each request goes to the index given by its id, so ids must be exactly 0 to n-1
                // for n requests. Ids 0, 1 and 2 fill a length-3 array, while ids 1, 2 and 3 would
                // put id 3 past its end.
                requestArr[Integer.parseInt(request.id)] = request;
            }
        }

        return requestArr;
    }
}
