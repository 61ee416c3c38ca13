/*
 * Parses client transaction XML into ClientRequest records keyed by the transaction's id
 * attribute, and answers field lookups by that id. addRequest takes the name of the single child
 * element as the request type and copies the attributes that type carries. Unknown types throw and
 * store nothing. Every getter returns null for an id that was never stored, except
 * toString(String), which needs a stored id; toArray places records by their numeric ids.
 */
package com.melrinia.ui;

import com.melrinia.sinker.sync.ClientRequest;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;

/** Хранит сведения о запросах клиента по их идентификаторам.
*/
public class RequestStore
{
    /**
     * Hashtable accepts no null keys or values, so each stored request id must be non-null.
     */
    private Hashtable requests = new Hashtable();

    public RequestStore()
    {}

    public void clear()
    {
        requests.clear();
    }

    public void addRequest(XmlElement trequest)
    {
        addRequest(trequest, null);
    }

    /**
     * When given, sequence becomes intDocId; passing null leaves that field unassigned.
     */
    public void addRequest(XmlElement trequest, Long sequence)
    {
        String transId = null;
        String requestId;
        String trType;
        String numericId = null;
        ClientRequest crequest;

        // More than one child element throws RuntimeException before anything is stored.
        if (trequest.getChildCount() >1)
        {
            throw new RuntimeException("Такие запросы не поддерживаются");
        }
        else
        {
            // The type comes from the child's element name, while the request id comes from the
            // outer element.
            XmlElement request = trequest.getChildren().elementAt(0);
            trType = request.getName();
            requestId = trequest.getAttributeValue("id");
            // запрос
            crequest = new ClientRequest(trType);
            // Insert, link and unlink requests keep only the type and the request id.
            if ("insert_doc".equals(trType)
                || "insert_sign".equals(trType)
                || "link".equals(trType)
                || "unlink".equals(trType))
            {
            }
            else
            if ("update_doc".equals(trType)
                || "delete_doc".equals(trType))
            {
                transId = request.getAttribute("id");
            }
            else
            if ("sign_doc".equals(trType)
                || "update_sign".equals(trType))
            {
                // For signing, every child named signature is checked, and the last one's keyId
                // wins.
                transId = request.getAttribute("id");
                Enumeration signatures = request.children();
                while (signatures.hasMoreElements())
                {
                    XmlElement signature =
                        (XmlElement)signatures.nextElement();
                    if ("signature".equals(signature.getName()))
                        crequest.keyId = signature.getAttribute("keyId");
                }
            }
            else
            if ("change_doc_state".equals(trType)
                || "save_rcpt".equals(trType)
                || "read".equals(trType))
            {
                // These types point at a document through doc_id rather than id.
                transId = request.getAttribute("doc_id");
            }
            else
            if ("insert_attach".equals(trType)
                || "delete_attach".equals(trType))
            {
                // Attachment requests keep both ids: id becomes attachId, parsed as a Long below,
                // so it must be numeric; doc_id becomes extDocId.
                numericId = request.getAttribute("id");
                transId = request.getAttribute("doc_id");
            }
            else
            if ("messages".equals(trType)
                || "opers".equals(trType)
                || "rates".equals(trType)
                || "state_charges".equals(trType))
            {
                // Date ranges are kept as the raw attribute strings, without parsing.
                crequest.beginDate = request.getAttribute("begin");
                crequest.endDate = request.getAttribute("end");
            }
            else
            if ("add".equals(trType)
                || "update".equals(trType)
                || "delete".equals(trType))
            {
                transId = request.getAttribute("id");
            }
            else
            {
                throw new RuntimeException("Необрабатываемый тип запроса - "+trType);
            }
        }
        // Fields are assigned only when a value was found; otherwise they keep whatever
        // ClientRequest holds after construction.
        if (sequence != null) crequest.intDocId = sequence;
        if (transId != null) crequest.extDocId = transId;
        if (numericId != null) crequest.attachId = new Long(numericId);
        crequest.id = requestId;
        // A later request with the same id replaces the earlier record.
        requests.put(requestId,crequest);
    }

    /** Возвращает тип транзакции, соответствующей данному запросу.
    @param id идентификатор запроса клиента
    */
    public String getOperation(String id)
    {
        String  oper=null;
        ClientRequest  crequest;

        // An unknown id leaves crequest null, so null is returned.
        crequest = findRequest(id);
        if (crequest != null)
            oper = crequest.type;
        return oper;
    }

    /** Возвращает номер, сохранённый для данного запроса.
    @param id идентификатор запроса
    */
    public Long getSequence(String id)
    {
        Long sequence = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            sequence = crequest.intDocId;
        return sequence;
    }

    /** Возвращает идентификатор объекта, с которым связана транзакция
        данного запроса.
    @param id идентификатор запроса
    */
    public String getId(String id)
    {
        String transId = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            transId = crequest.extDocId;
        return transId;
    }

    /** Для операций insert_attach и delete_attach возвращает
        идентификатор вложения, иначе - null. */
    public Long getNumericId(String id)
    {
        Long numericId = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            numericId = crequest.attachId;
        return numericId;
    }

    /** Для операций messages, opers, rates, state_charges - возвращает
        начальную дату, иначе - null.
    */
    public String getBegin(String id)
    {
        String date = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            date = crequest.beginDate;
        return date;
    }

    /** Для операций messages, opers, rates, state_charges - возвращает
        конечную дату, иначе - null.
    */
    public String getEnd(String id)
    {
        String date = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            date = crequest.endDate;
        return date;
    }

    /** Для операций sign_doc и update_sign возвращает идентификатор ключа
        подписи.
    */
    public String getKeyId(String id)
    {
        String key = null;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        if (crequest != null)
            key = crequest.keyId;
        return key;
    }

    /** Возвращает текстовый вид запроса с данным значением идентификатора.
    @param id идентификатор запроса
    */
    public String toString(String id)
    {
        String string;
        ClientRequest crequest = (ClientRequest) requests.get(id);
        // Unlike the other lookups, an unknown id leaves crequest null here, and calling toString
        // throws NullPointerException.
        string = crequest.toString();
        return string;
    }

    /** Возвращает текстовый вид хранилища */
    public String toString()
    {
        // Records are joined with no separator, in Hashtable enumeration order, which has no
        // defined ordering.
        StringBuffer string = new StringBuffer();
        Enumeration keys = requests.keys();
        String key;
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            string.append(requests.get(key));
        }
        return string.toString();
    }

    private ClientRequest findRequest(String id)
    {
        ClientRequest result=null;

        result = (ClientRequest)requests.get(id);
        return result;
    }


    /**
     * Stores the record as given, without parsing, and the key need not match crequest.id.
     */
    public void putRequest(String key, ClientRequest crequest)
    {
        this.requests.put(key,crequest);
    }

    /**
     * Each record's id must parse as an int from 0 to size-1. For example, ids "0", "1" and "2"
     * fill a 3-slot array in order. An id of "5" among three records throws
     * ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException. Two
     * records with the same id fill one slot and leave another null.
     */
    public ClientRequest[] toArray()
    {
        ClientRequest ca[] = null;
        if (this.requests != null)
        {
            ca = new ClientRequest[this.requests.size()];
            Enumeration e = this.requests.elements();
            while (e.hasMoreElements())
            {
                ClientRequest cr = (ClientRequest) e.nextElement();
                ca[Integer.parseInt(cr.id)] = cr;
            }
        }
    return ca;
    }
}
