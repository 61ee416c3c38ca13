/*
 * Finds an incoming payment request awaiting acceptance that matches the request context on payer
 * account, amount, payer BIC, recipient name, account and BIC, payment date and number. On a match
 * the reply carries the stored document's id and the value in its content slot 26. If a
 * refuse-accept link to that document exists and is not locally deleted, the reply also carries
 * the linked document's id. With no match the reply is an empty EncodedText. Any failure, such as
 * an unparsable date, number or amount, becomes a FindPaymentRequestError ServiceException.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

class FindPaymentRequestHandler implements RequestHandler
{
    public boolean usesClientDb()
    {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException
    {
        DatabaseSession clientDb = (DatabaseSession)request.parameters.get("$client_db");
        DocumentContent incomingRequest = (DocumentContent)request.context;
        EncodedText response = new EncodedText();

        try {
            // Date, number and amount are converted to Date, Long and BigDecimal before binding;
            // the other fields are bound as the raw strings.
            Date datePayment = new SimpleDateFormat("dd.MM.yyyy").parse(incomingRequest.getValueByName("DATE_PAYMENT"));
            Long numPayment = Long.valueOf(incomingRequest.getValueByName("NUM_PAYMENT"));
            BigDecimal amount = new BigDecimal( incomingRequest.getValueByName("AMOUNT"));
            final String onlySymbolSeparator = " && ";
            // The status is appended through its string form, and the content fields are compared
            // by slot index; placeholders {0} to {7} must stay in step with the setParameter calls
            // below.
            StringBuilder query = new StringBuilder("type==\"doc/incoming_payment_request\" && status==");
            query.append(DocumentStatus.FOR_ACCEPTANCE).append(onlySymbolSeparator);
            final String contentOffset = "content.";
            // Slots matched: 5 payer account, 6 amount, 8 payer BIC, 11 recipient name, 12
            // recipient account, 14 recipient BIC, 0 date, 1 number.
            query.append(contentOffset).append("5=={0}").append(onlySymbolSeparator);
            query.append(contentOffset).append("6=={1}").append(onlySymbolSeparator);
            query.append(contentOffset).append("8=={2}").append(onlySymbolSeparator);
            query.append(contentOffset).append("11=={3}").append(onlySymbolSeparator);
            query.append(contentOffset).append("12=={4}").append(onlySymbolSeparator);
            query.append(contentOffset).append("14=={5}").append(onlySymbolSeparator);
            query.append(contentOffset).append("0=={6}").append(onlySymbolSeparator);
            query.append(contentOffset).append("1=={7}");
            ObjectQuery customQuery = new ObjectQuery(PersistentDocument.class, query.toString());
            customQuery.setParameter(0, incomingRequest.getValueByName("PAYER_ACCOUNT"));
            customQuery.setParameter(1, amount);
            customQuery.setParameter(2, incomingRequest.getValueByName("PAYER_BANK_BIC"));
            customQuery.setParameter(3, incomingRequest.getValueByName("RCPT_NAME"));
            customQuery.setParameter(4, incomingRequest.getValueByName("RCPT_ACCOUNT"));
            customQuery.setParameter(5, incomingRequest.getValueByName("RCPT_BANK_BIC"));
            customQuery.setParameter(6, datePayment);
            customQuery.setParameter(7, numPayment);
            SortableObjectSet incomingRequests = clientDb.query(customQuery);
            // Only the first match is used when several documents qualify.
            if(incomingRequests.size() > 0) {
                Long incomingRequestId = incomingRequests.getKey(0);
                response.add("INCOMING_PAYMENT_REQUEST_ID", incomingRequestId.toString(), "Long");
                // Slot 26 of the matched document is formatted with RecordConverter and returned
                // as the ABS document id.
                String rcptAbsDocId = RecordConverter.formatValue(
                    ((PersistentDocument) incomingRequests.getObject(0)).getContent()[26]);
                response.add("INCOMING_PAYMENT_REQUEST_ABS_DOC_ID", rcptAbsDocId, "String");
                // checking whether a refuse_accept link exists
                customQuery = new ObjectQuery(DocLinks.class,
                    "linkedType==\"doc/refuse_accept\" && targetType==\"doc/incoming_payment_request\" && "
                    + "targetId=={0} && xstatus!={1}");
                // setParameter returns the query, so the two bindings chain; the exclusion
                // compares xstatus with the integer code of DELETED_LOCAL.
                customQuery.setParameter(0, incomingRequestId)
                    .setParameter(1, Integer.valueOf(DocumentStatus.DELETED_LOCAL.getCode()));
                SortableObjectSet links = clientDb.query(customQuery);
                if( links.size()  > 0 ) {
                    // Only the first link found is reported.
                    response.add("LINK_ID", Long.toString(((DocLinks)links.getObject(0)).linkedId), "Long");
                }
            }
        }
        catch (Exception e) {
            SinkerServer.logError("FindPaymentRequest: " + Messages.getMessage("FindPaymentRequestError"), e);
            throw new ServiceException(4,
                Messages.getMessage("FindPaymentRequestError"), e);
        }
        return new Response(request.queryName, response, "object");
    }
}
