/*
 * Answers a request for the acceptance criteria of one stored document. The handler reads DOC_ID,
 * loads that document from the client session and parses its external ID as a second number. It
 * then queries the criteria records bound to that number and turns each into a Criterion through
 * RecordConverter. Each criterion's XML is appended under a DOC element. Any failure becomes a
 * ServiceException with code 4 and a localized message.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.util.DatabaseSession;
import com.melrinia.service.Response;
import com.melrinia.ui.Messages;
import com.melrinia.ui.RecordConverter;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AcceptCriteriaLoader implements RequestHandler {

    public Response handle(ServiceRequest req) throws ServiceException {
        // Root of the reply; it stays empty when no criteria match, which still gives a normal
        // response.
        XmlElement response_ce = new XmlElement("DOC");

        // The session object is read from the parameters under the key $client_db, not as a string
        // property.
        DatabaseSession session = (DatabaseSession) req.parameters.get("$client_db");

        final String s = req.parameters.getProperty("DOC_ID");
        if (s == null) {
            String message = Messages.getMessage("ParamNotFound", "DOC_ID");
            throw new ServiceException(4, message);
        }
        // doc_id first holds the document's internal key and is then reused for the external ID,
        // so the criteria query matches on the external number, not on DOC_ID.
        long doc_id = 0;
        try {
            doc_id = Long.parseLong(s);
        } catch (NumberFormatException e) {
            String message = Messages.getMessage("InvalidParam", "DOC_ID", s);
            throw new ServiceException(4, message);
        }

        String externalID = null;

        try {
            PersistentDocument document = (PersistentDocument) session.load(doc_id);
            externalID = document.getExternalID();
        } catch(ChainedException e) {
            String message = Messages.getMessage("CanNotLoadDocument");
            throw new ServiceException(4, message);
        }
        // A null external ID also lands in this catch, because Long.parseLong throws
        // NumberFormatException for null; the message then reports the external value, not the
        // request parameter.
        try {
            doc_id = Long.parseLong(externalID);
        }
        catch (NumberFormatException e) {
            String message = Messages.getMessage("InvalidParam", "DOC_ID", externalID);
            throw new ServiceException(4, message);
        }

        try {
            // Placeholder {0} is bound to the external ID on the next line; setParameter returns
            // the query to use, so its result is reassigned.
            ObjectQuery criteria_query = new ObjectQuery(AcceptCriteriaInfo.class, "content.0=={0}");
            criteria_query = criteria_query.setParameter(0, doc_id);

            SortableObjectSet criteria_infos = session.query(criteria_query);
            int infos_count = criteria_infos.size();
            List criteria_list = new ArrayList(infos_count);

            for(int i = 0; i < infos_count; i++) {
                AcceptCriteriaInfo cri = (AcceptCriteriaInfo) criteria_infos.getObject(i);
                Criterion c = Criterion.fromRecord(RecordConverter.buildRecord("accept_criteria", cri.content));
                criteria_list.add(c);
            }

            addCriteriaContents(criteria_list, response_ce);
        } catch(ChainedException e) {
            String message = Messages.getMessage("CanNotLoadAcceptCriteria");
            throw new ServiceException(4, message, e);
        }

        return new Response(req.queryName, response_ce, "object");
    }

    public boolean usesClientDb() {
        return true;
    }

    private void addCriteriaContents(List criteria_list, XmlElement response_ce) {
        for(Iterator it = criteria_list.iterator(); it.hasNext();) {
            Criterion c = (Criterion) it.next();
            response_ce.addChild(c.toXML());
        }
    }
}
