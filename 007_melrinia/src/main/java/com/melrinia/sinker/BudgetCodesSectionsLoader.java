/*
 * Answers a thesaurus request listing the budget code sections used by one budget. It queries
 * budget items whose content slot 0 equals BUDGET_ID and collects the distinct ids in slot 14. It
 * then loads the BudgetCodeSectionInfo records whose externalId is among them, keyed by that
 * external id. A missing or empty BUDGET_ID yields an empty record set. A non-numeric BUDGET_ID or
 * a query failure becomes ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.ParameterMap;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.RecordSet;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;

import java.util.Properties;
import java.util.Vector;

public class BudgetCodesSectionsLoader implements RequestHandler {
    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        Properties parameters = request.parameters;
        DatabaseSession session = (DatabaseSession) parameters.get("$client_db");
        String budgetStringId = parameters.getProperty("BUDGET_ID");
        RecordSet result = new RecordSet("budget_codes_sections");
        // No budget id means an empty result, not an error.
        if (budgetStringId != null && budgetStringId.length() > 0) {
            Long documentId;
            try {
                // Any non-decimal text raises NumberFormatException, which is reported as a
                // missing BUDGET_ID.
                documentId = new Long(budgetStringId);
            } catch (NumberFormatException ex) {
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", "BUDGET_ID"));
            }

            try {
                // Filter on the first content slot, bound to the parsed budget id.
                ObjectQuery itemCodesQuery = new ObjectQuery(BudgetItemInfo.class, "content.0=={0}");
                itemCodesQuery.bindParameter(0, documentId);

                SortableObjectSet budgetItems = session.query(itemCodesQuery);
                // extract unique internal budget codes sections ids

                Vector<Long> uniqueBCSIds = new Vector<Long>();
                // Linear indexOf keeps the ids in order of first appearance without duplicates;
                // the cost is quadratic in the number of items.
                int budgetItemsCount = budgetItems.size();
                for (int i = 0; i < budgetItemsCount; i++) {
                    BudgetItemInfo bi = (BudgetItemInfo) budgetItems.getObject(i);
                    Long bcsId = (Long) bi.content[14];
                    if (uniqueBCSIds.indexOf(bcsId) == -1) {
                        uniqueBCSIds.addElement(bcsId);
                    }
                }
                // Copied to a plain Long array so it can be bound as the IN list parameter.
                Long[] bcsIds = new Long[uniqueBCSIds.size()];
                for (int i = 0; i < bcsIds.length; i++) {
                    bcsIds[i] = uniqueBCSIds.elementAt(i);
                }

                ObjectQuery codeSectionsQuery = new ObjectQuery(BudgetCodeSectionInfo.class, "externalId IN {0}");
                codeSectionsQuery.bindParameter(0, bcsIds);
                SortableObjectSet bcsSet = session.query(codeSectionsQuery);

                int bcsCount = bcsSet.size();
                for (int i = 0; i < bcsCount; i++) {
                    BudgetCodeSectionInfo record = (BudgetCodeSectionInfo) bcsSet.getObject(i);
                    // Each record is keyed by its external id as a string, with its default
                    // content including names.
                    result.addRecord(new ParameterMap(String.valueOf(record.getExternalId()), record.toDefaultContentWithNames()));
                }
            } catch (ChainedException ex) {
                SinkerServer.logError("BudgetCodesSectionsLoader: " + Messages.getMessage("CanNotLoadBudgetCodesSectionsRef"), ex);
                throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetCodesSectionsRef"), ex);
            }
        }
        // Returned whether or not BUDGET_ID was given.
        return new Response(request.queryName, result, "thesaurus");
    }
}
