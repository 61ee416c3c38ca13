/*
 * Collects control-criterion violations for a document by running the handler of each rule
 * registered for its type against the database session. Nothing is checked unless the first
 * ClientInfo record's XML contains a Multiclients element. Payment documents are a special case:
 * when the budget license attribute is "true", the budget expense lists linked to them are checked
 * as well. Failures other than ServiceException are wrapped as ServiceException code 4.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.ServiceException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinkedDocumentResolver {
    private final DatabaseSession session;

    public LinkedDocumentResolver(DatabaseSession session) {
        this.session = session;
    }

    /**
     * Works on a record that is already built and does no link lookup; the Multiclients check runs
     * inside collectCriterion.
     */
    public List checkAll(DocumentContent record) throws ServiceException {
        return collectCriterion(record, true);
    }
    
    /**
     * Проверяет документ и связанные с ним документы по критериям контроля.
     * @param docKind Вид документа
     * @param docId Идентификатор документа
     */
    public List resolveLinked(String docKind, Long docId) throws ServiceException {
        List viols = new ArrayList();
        try {
            // Returns an empty list, not null, when Multiclients is absent.
            if (!hasMultiClients())
                return viols;
            
            DocumentContent record = buildCriterion(docKind, docId);
            viols = collectCriterion(record, false);
            
            if (("doc/payment".equals(record.getType()) 
                        || "doc/payment_app".equals(record.getType()))
                    && "true".equalsIgnoreCase(SinkerServer.readClientAttribute(this.session, "license.service.cfc.budget"))) {
                
                // Matches links whose target is a budget expense list and whose linkedId is this
                // document, excluding xstatus 9002. Each target is loaded and checked with the
                // Multiclients test turned off, since it already passed above.
                ObjectQuery oq = new ObjectQuery(DocLinks.class, 
                    "targetType==\"doc/budget_expense_list\" && linkedId=={0} && xstatus!=9002").setParameter(0, docId);
                
                Enumeration en = session.query(oq).enumerate();
                while (en.hasMoreElements()) {
                    DocLinks link = (DocLinks) en.nextElement();
                    PersistentDocument checkdoc = (PersistentDocument) session.load(link.targetId);
                    viols.addAll(collectCriterion(RecordConverter.buildRecord(checkdoc.getType(), checkdoc.getContent()), false));
                }
            }
            return viols;

        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(4, "checkCriterionError", e);
        }
    }

    private List collectCriterion(DocumentContent record, boolean nonMulticlient) throws ServiceException {
        List viols = new ArrayList();
        try {
            // A true flag asks for the Multiclients test; resolveLinked passes false because it
            // has already run it.
            if (nonMulticlient && !hasMultiClients()) {
                return viols;
            }
            Set crits = AcceptRules.getRules(record.getType());
            for (Iterator it = crits.iterator(); it.hasNext(); ) {
                ControlCriterionType ct = (ControlCriterionType)it.next();
                // A fresh handler is built for every rule through its no-arg constructor, and any
                // instantiation failure becomes ServiceException code 4.
                ExportQuery handler = (ExportQuery) ct.getHandlerClass().newInstance();
                viols.addAll(handler.query(session, record));
            }


        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(4, "checkCriterionError", e);
        }
        return viols;
    }

    private DocumentContent buildCriterion(String type, Long objectId) throws ChainedException {
        PersistentDocument content = (PersistentDocument) session.load(objectId);
        return RecordConverter.buildRecord(type, content.getContent());
    }

    private boolean hasMultiClients() throws ChainedException {
        XmlElement xml = new XmlElement();
        ObjectQuery oq = new ObjectQuery(ClientInfo.class, null);
        // Only the first ClientInfo result is read, and its XML content alone decides the answer.
        xml.parse(((ClientInfo) session.query(oq).getObject(0)).content);
        return null != xml.findChild("Multiclients");
    }
}
