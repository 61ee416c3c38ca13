/*
 * Looks up an incoming payment request that is awaiting acceptance and matches the payment details
 * sent in the request data. For the first match, it returns that document's id and ABS_DOC_ID,
 * plus the linked id of a related refuse_accept document when one exists. Any parsing or DAO
 * failure is logged and reported as FindPaymentRequestError with code 4. A request with no match
 * returns an empty object.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

class FindPaymentRequest implements RequestHandler {
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke( Request req ) throws SinkerException {
        // Получаем dao
        IJeevesDao dao = (IJeevesDao)req.param.get("$client_dao");
        
        // The request data is expected to be a map of string values keyed by the field names read
        // below.
        Content srcContent = new Content( ( Map )req.data );
        Content distContent = new Content();
        
        try {
            String sDate = srcContent.get("DATE_PAYMENT");
            // The date must be in dd.MM.yyyy format. SimpleDateFormat is lenient by default, so an
            // out-of-range day rolls into the next month instead of failing. A null or unparsable
            // date throws, and the catch below converts the error.
            SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );
            Date date = sdf.parse( sDate );
            // A missing or non-numeric number or amount throws NumberFormatException, which the
            // generic catch also converts.
            Long paymentNumber = Long.valueOf(srcContent.get( "NUM_PAYMENT" ));
            String payerAccount = srcContent.get( "PAYER_ACCOUNT" );
            BigDecimal amount = new BigDecimal( srcContent.get( "AMOUNT" ) );
            String payerBankBic = srcContent.get( "PAYER_BANK_BIC" );
            String rcptName = srcContent.get( "RCPT_NAME" );
            String rcptAccount = srcContent.get( "RCPT_ACCOUNT" );
            String rcptBankBic = srcContent.get( "RCPT_BANK_BIC" );
            // Only documents of type doc/incoming_payment_request with status FOR_ACCEPTANCE are
            // searched.
            List<PersistentDocument> results = dao.listPaymentRequest( "doc/incoming_payment_request"
                    , Integer.valueOf( Status.FOR_ACCEPTANCE.intValue() ), date, paymentNumber, payerAccount, amount, payerBankBic, rcptName
                    , rcptAccount, rcptBankBic );
            // When several documents match, only the first one in DAO order is used.
            if( results.isEmpty() == false ) {
                PersistentDocument pd = results.get( 0 );
                Long oId = pd.oid;
                distContent.put( "INCOMING_PAYMENT_REQUEST_ID", oId.toString() );
                distContent.put( "INCOMING_PAYMENT_REQUEST_ABS_DOC_ID", pd.getStringValue( "ABS_DOC_ID" ) );
                // Ищем связанный документ отказа от акцепта
                List<DocLinks> docLinks = dao.listDocLinks( oId, Long.valueOf( Status.DELETED_LOCAL.intValue() ),
                    "doc/refuse_accept", "doc/incoming_payment_request" );
                if( docLinks.isEmpty() == false ) {
                    DocLinks docLink = docLinks.get( 0 );
                    Long linkId = docLink.linkedId;
                    distContent.put( "LINK_ID", Long.toString( linkId ) );
                }
            }
        } catch( Exception e ) {
            String errorMessage = "FindPaymentRequest: " + Messages.get( "FindPaymentRequestError" );
            Handler.writeLog( errorMessage, e );
            throw new SinkerException( 4, Messages.get( "FindPaymentRequestError" ), e );
        }
        return new Response( req.uid, distContent, "object" );  
    }


}
