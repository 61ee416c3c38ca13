/*
 * Resolves the documents linked to one or more requested documents and returns them as XML. The
 * request context is either a Vector of EncodedText entries or a single one, and each entry must
 * carry a known content type in CT and a numeric ID. For every entry a DOC element with its index
 * and id is built. Each linked item from LinkedDocumentResolver is stamped with that id and added
 * as a child, all under one DOCS root.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.LinkedDocumentResolver;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DocumentItemsLoader implements RequestHandler {
    public Response handle(ServiceRequest request) throws ServiceException {
        DatabaseSession clientDb = (DatabaseSession)request.parameters.get("$client_db");
        XmlElement docs = new XmlElement("DOCS");
        Long docId = null;
        List requestBundles;
        // A single context object is wrapped in a list so both shapes go through the same loop;
        // each element must be an EncodedText or the cast fails.
        if (request.context instanceof Vector) {
            requestBundles = (Vector) request.context;
        }
        else {
            requestBundles = new ArrayList();
            requestBundles.add(request.context);
        }
        for (int i = 0; i < requestBundles.size(); i++) {  
            EncodedText documentParams = (EncodedText) requestBundles.get(i);
            String contentType = getContentType(documentParams);
            docId = getDocumentId(documentParams);
            XmlElement doc = new XmlElement("DOC");
            // SEQ_NUM is the entry's zero-based position in the request, so each DOC can be
            // matched to its entry.
            doc.setAttribute("SEQ_NUM", Integer.toString(i));
            doc.setAttribute("ID", docId.toString());
            LinkedDocumentResolver resolver = new LinkedDocumentResolver(clientDb);
      
            List linkedDocs = resolver.resolveLinked(contentType, docId);
            for (int j = 0; j < linkedDocs.size(); j++) {
                // Each resolved item must be a Criterion; it is given the parent document's id
                // before being serialised.
                Criterion contentBlock = (Criterion) linkedDocs.get(j);
                if (null != docId) {  
                 contentBlock.setDocId(docId);
                }
                doc.addChild(contentBlock.toXML());
            }
            docs.addChild(doc);
        }
        return new Response(request.queryName, docs, "object");
    }
    public boolean usesClientDb() {
        return true;
    }
    private String getContentType(EncodedText content) throws ServiceException {
        String docType = content.getString("CT");
        if (docType == null) {
            throw new ServiceException(4,
                Messages.getMessage("ParamNotFound", "Content-Type"));
        }
        // The type must also be known to SinkerServer as an entity resource, else
        // UnknownDocumentType is raised.
        if (SinkerServer.getEntityResource(docType) == null) {
            throw new ServiceException(4,
                Messages.getMessage("UnknownDocumentType", docType));
        }
        return docType;
    }
    private Long getDocumentId(EncodedText documentParams) throws ServiceException {
        String docIdStr = documentParams.getString("ID");
        if (docIdStr == null) {
            throw new ServiceException(4,
                Messages.getMessage("ParamNotFound", "ID"));
        }
        // A present but non-numeric ID makes new Long throw NumberFormatException rather than a
        // ServiceException.
        return new Long(docIdStr);
    }
}
