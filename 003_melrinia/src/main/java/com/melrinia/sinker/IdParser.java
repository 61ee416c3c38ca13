/*
 * Prepares a new, unsaved document of a requested content type with its next number N, today's
 * date D in dd.MM.yyyy form and type T. nextDocumentNumber runs one query over persisted documents
 * of that type, passing filter and tracker objects as its parameters. After the query, two
 * trackers hold the largest numbers seen in cached and persisted content. The larger one plus one,
 * wrapped at the type's digit width from buildMaxNumber, becomes the next number. For deposit
 * tranche types with the deposit rates structure and contract filters present, numbering is per
 * contract and buildDepositNumber forms a contract-based number.
 */
package com.melrinia.sinker;

import com.melrinia.util.AppContext;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentType;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.XmlElement;
import com.melrinia.document.UnicodeContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

class IdParser  implements DataLoader {
    
    @Override
    public boolean isReusable() {
        // Reports false, unlike the other loaders here.
        return false;
    }
    
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        
        Properties properties = request.params;
        DatabaseConnection database = (DatabaseConnection)
            properties.get("$client_db");
        
        String contentType = properties.getProperty("Content-Type");
        if( contentType == null) {
            throw new SinkerException(4, 
                Messages.getMessage("ParamNotFound", "ContentType"));
        }
        
        if(Handler.getDocDefenition(contentType) == null) {
            throw new SinkerException(4, 
                    Messages.getMessage("UnknownDocumentType", contentType));
        }
        
        SimpleDateFormat dateFormatObj = new SimpleDateFormat("dd.MM.yyyy");
        
        UnicodeContent newDocument = new UnicodeContent(contentType);         
        
        // CONTRACT_NUM and CONTRACT_ACC from the request become extra filters. They matter only
        // for deposit tranche types, where a non-empty map switches nextDocumentNumber to
        // per-contract numbering.
        Map addFilters = new HashMap();
        
        final String CONTRACT_NUM = "CONTRACT_NUM"; 
        final String CONTRACT_ACC = "CONTRACT_ACC";
        
        String contractNumber = properties.getProperty(CONTRACT_NUM);
        if(contractNumber != null) {
          addFilters.put(CONTRACT_NUM, contractNumber);
        }

        String contractAccount = properties.getProperty(CONTRACT_ACC);
        if(contractNumber != null) {
          addFilters.put(CONTRACT_ACC, contractAccount);
        }

        // N may be null for letter and refusal types, and empty when no number can be derived.
        newDocument.add("N", nextDocumentNumber(contentType, database, addFilters));
        newDocument.add("D", dateFormatObj.format(new Date()));
        newDocument.add("T", contentType);
        
        return new ServiceResponse(request.uid, newDocument, 
                "object");
    }
    
    private String nextDocumentNumber(String contentType, 
            DatabaseConnection database, Map additionalFilters) throws SinkerException
    {
        String nextNumber = "";
        try {
            // Client letters and refusals get no number at all, so N is then added as null.
            if ("doc/client_letter".equals(contentType) || 
                "doc/refuse_accept".equals(contentType)) {
                return null;
            }
            
            // NUM_DOC names the numerator in the type's metadata; without one the number is left
            // empty.
            String NUM_DOC = new DocumentType(Handler.getDocMeta(contentType)).getField("NUM_DOC");
            if (NUM_DOC == null || (NUM_DOC.length() == 0)) {
                //В дефенишене редактора не указана нумератор для документа: это невозможно
                return "";
            }
            // nextCalendar is set to January 1 of the current year at 00:00:00, so firstNextYear
            // marks the start of the current year and is handed to the date filter.
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(new Date());
            Calendar nextCalendar = Calendar.getInstance();
            nextCalendar.set(currentCalendar.get(Calendar.YEAR), 
                             Calendar.JANUARY, 1, 0, 0, 0);            
            Date firstNextYear = new Date(
                    nextCalendar.getTime().getTime());
            
            // Per-contract numbering needs both the deposit interest rates structure in the
            // application resources and one of the two deposit tranche types.
            boolean uniqueNumbering = hasDepositRatesStruct() && 
              ("doc/deposit_tranche".equals(contentType) || 
               "doc/deposit_personal_tranche".equals(contentType));
            
            String query;
            
            // The per-contract query adds parameter 4, a ContractNumberFilter on xcont. It pairs
            // with NumberedMaxIdTracker, which reads the number back out of the formatted deposit
            // number.
            if ((!uniqueNumbering) || (additionalFilters.isEmpty()))
                query = "type=={0} && attributes match {1} && (xcont match {2} || content match {3})";
            else
                query = "type=={0} && xcont match {4} && attributes match {1} && (xcont match {2} || content match {3})";
            
            ObjectQuery objectQuery = new ObjectQuery(PersistentDocument.class, 
                                                       query);
            // Parameter 0 is the type, 1 the date filter on attributes, 2 the tracker over xcont
            // and 3 the reader over content; both trackers share the same date filter.
            objectQuery.setParameter(0, contentType);
            
            DocumentDateFilter nextYearFilter = new DocumentDateFilter(firstNextYear);
            
            objectQuery.setParameter(1, nextYearFilter);
            
            MaxIdTracker idTracker = (!uniqueNumbering) || (additionalFilters.isEmpty()) ? 
              new MaxIdTracker(nextYearFilter) : 
              new NumberedMaxIdTracker(nextYearFilter);
                      
            objectQuery.setParameter(2, idTracker);
            
            BigIntegerReader persistentIdTracker = 
                new BigIntegerReader(nextYearFilter);
            
            objectQuery.setParameter(3, persistentIdTracker);
            
            if ((uniqueNumbering) && (!additionalFilters.isEmpty()))
              objectQuery.setParameter(4, new ContractNumberFilter(additionalFilters));
                        
            // The returned set is not used; the numbers are read from the tracker objects
            // afterwards.
            database.query(objectQuery);
            
            BigInteger cachedDocumentId = idTracker.getMaxId();
            BigInteger persistentMaxId = persistentIdTracker.getMaxId();
            
            // The larger of the two maxima is kept, so the next number exceeds both.
            if(cachedDocumentId.compareTo(persistentMaxId) < 0) {
                cachedDocumentId = persistentMaxId;               
            }
            
            // Example with a ten-digit width: a maximum of 41 gives 41 mod 9999999999 + 1 = 42,
            // and a maximum of 9999999999 wraps to 0 + 1 = 1. When the maximum is -1, numbering
            // starts at 1 only if the date filter still holds the January 1 date it was built
            // with; otherwise the number stays empty.
            if (!cachedDocumentId.equals(new BigInteger("-1"))) {
                nextNumber = cachedDocumentId.remainder(buildMaxNumber(contentType)).add(new BigInteger("1")).toString();
            } else if(nextYearFilter.getDate().equals(firstNextYear)) {
                nextNumber = "1";
            }
            
            // For per-contract numbering the plain number is passed through buildDepositNumber.
            if ((uniqueNumbering) && (!additionalFilters.isEmpty()))
              nextNumber = buildDepositNumber(nextNumber, contentType, database, additionalFilters);
            
            return nextNumber;
        } catch(DocSyncException e) {
            Handler.writeLog("DocumentCreator: " + Messages.getMessage("CanNotCreateDocument"), e);
            throw new SinkerException(4,
                    Messages.getMessage("CanNotCreateDocument"), e);
        }
    }
    
    /**
     * Reads the digit width from the first field element with id 1 in the type's definition and
     * returns a number made of that many nines, 10 digits by default. A text formater's rule is
     * the width itself; a number formater's rule holds it after the semicolon, so a rule of 2;6
     * gives 999999. Any other formater keeps the default.
     */
    private BigInteger buildMaxNumber(String contentType) {

      int maxNumeric = 10;
     
      String formater, formaterRule;
      Vector fields;
      XmlElement field;
     
      fields = Handler.getDocDefenition(contentType).getElements();
            
      for(int  i = 0; i < fields.size(); i++) {
        field = (XmlElement)fields.elementAt(i);
        if (field.getName().equals("field")) {
          
          if (field.getIntAttribute("id") == 1) {
            formater = field.getAttribute("formater");
            formaterRule = field.getAttribute("formater-rule");
            if ("text".equalsIgnoreCase(formater)) { 
              maxNumeric = Integer.parseInt(formaterRule);
            } else if ("number".equalsIgnoreCase(formater)) {
              maxNumeric = Integer.parseInt(formaterRule.substring(formaterRule.indexOf(";") + 1));
            } 
            break;
          }
        }
      }
      
      String maxNumber = "";
      for (int j = 0; j < maxNumeric; j++) {
        maxNumber += "9";
      }
      
      return new BigInteger(maxNumber);
    }

    
    /**
     * Returns true only when every character is a digit.
     */
    private static boolean isDigits(String number) {
      for (int i = 0 ; i < number.length(); i++) {
        if (!Character.isDigit(number.charAt(i))) 
          return false;
      }

      return true;
    }

    /**
     * Converts a value to BigInteger: a Number through its string form, an all-digit String
     * directly, and anything else, null included, to -1.
     */
    protected static BigInteger toBigInteger(Object obj) {
      if (obj instanceof Number) 
        return new BigInteger(((Number)obj).toString());
      else if ((obj instanceof String) && (isDigits((String)obj)))
        return new BigInteger(((String)obj));
      else
        return new BigInteger("-1");
    }
    
    /**
     * True when the documentBrowser entry of the resources lookup has a value for
     * struct/deposit_interest_rates.
     */
    private boolean hasDepositRatesStruct() {
      return AppContext.getInstance()
          .lookup("resources")
          .getEntry("documentBrowser")
          .getValue("struct/deposit_interest_rates") != null;
    }

    /**
     * Counts deposit_accounts references matching a PrefixFilter built on the contract account for
     * deposit_tranche, or on the contract number otherwise. The count plus one is used when it
     * exceeds the tracked number or no number was found. Example: nextNumber 3 with four matching
     * references becomes 5, and contract number K-12 on a deposit_tranche gives K-12/ДУ-5. Both
     * markers are four characters long, matching what NumberedMaxIdTracker skips after the last
     * slash.
     */
    private String buildDepositNumber(String nextNumber, String contentType, DatabaseConnection database, Map additionalFilters) throws DocSyncException {
    
      // добавляет к номеру доп.соглашения "/ТР-" либо "/ДУ-"
      
      ObjectQuery objectQuery = new ObjectQuery(Reference.class,
                              "name==\"deposit_accounts\" && content match {0} ");
      
      boolean trancheDocument = "doc/deposit_tranche".equals(contentType);
      String contractNumber = (String)additionalFilters.get("CONTRACT_NUM");
      String prefix =  trancheDocument ? 
        (String)additionalFilters.get("CONTRACT_ACC") : contractNumber;

      objectQuery.setParameter(0, new PrefixFilter(this, trancheDocument, prefix));   
      
      int nextMaxNumber = 1 + database.query(objectQuery).size();
      
      if ( (nextNumber == null || nextNumber.equals("")) || nextMaxNumber > Integer.valueOf(nextNumber).intValue()) {
        nextNumber = String.valueOf(nextMaxNumber);
      }
     
      String postfix = "doc/deposit_tranche".equals(contentType) ? "/ДУ-" : "/ТР-";
     
      return contractNumber + postfix + nextNumber;
    }
    
}
