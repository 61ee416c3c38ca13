/*
 * Answers a request for a budget item extract. load checks the request parameters and hands them
 * to buildBudgetData. That method looks up the single UAH account for the given BIC and account
 * code, reads the budget limit and operations through a BudgetDataSource, and returns them as rows
 * under a header of type doc/budget_item_extract. When a budget code is given, payment documents
 * are appended after the operations, and every row gets a running total and, for a nonzero limit,
 * the share of the limit used.
 */
package com.melrinia.sinker;

import com.melrinia.util.BudgetDataSource;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.FormattedSinkerException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Vector;

public class BudgetOperationLoader implements DataLoader {
	
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        
        Properties params = request.params;
        // The client database connection arrives inside the request parameters under the key
        // $client_db and is not checked for null here.
        DatabaseConnection connection = (DatabaseConnection)
            params.get("$client_db");
        
        // ACCS, BIC, BDATE, EDATE and BUDGET_ID are each required; a missing or empty value throws
        // SinkerException with code 4 before any database work starts.
        String accountCode = params.getProperty("ACCS");
        if(accountCode == null || accountCode.length() == 0) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "ACCS"));
        }
        
        String bic = params.getProperty("BIC");
        if(bic == null || bic.length() == 0) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "BIC"));
        }
        
        String beginPeriod = params.getProperty("BDATE");
        if(beginPeriod == null || beginPeriod.length() == 0) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "BDATE"));
        }
        
        String endPeriod = params.getProperty("EDATE");
        if(endPeriod == null || endPeriod.length() == 0) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "EDATE"));
        }
        
        String id = params.getProperty("BUDGET_ID");
        if(id == null || id.length() == 0) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "BUDGET_ID"));
        }
        
        // A non-numeric BUDGET_ID throws NumberFormatException here, outside the try block, so it
        // is neither logged nor wrapped in SinkerException.
        Integer budget_id = new Integer(id);
        
        // BUDGET_CODE is optional and an empty value becomes null, which buildBudgetData reads as
        // no budget code: no running totals and no payment documents.
        String budget_code = params.getProperty("BUDGET_CODE");
        if(budget_code == null || budget_code.length() == 0) {
            budget_code = null;
        }
        
        try {
            ContentResult content = 
                buildBudgetData(connection, budget_id, accountCode, 
                		bic, beginPeriod, endPeriod, budget_code);   
            
            return new ServiceResponse(request.uid, content, 
                    "list");
        } catch(Exception e) {
            Handler.writeLog("BudgetOperationLoader: " +
                    Messages.getMessage("CanNotGetBudgetOperation"), e);
            throw new SinkerException(4,
                    Messages.getMessage("CanNotGetBudgetOperation"), e);
        }
    }
    
    @Override
    public boolean isReusable() {
        return true;
    }
    
    public ContentResult buildBudgetData(DatabaseConnection connection, 
    		Integer bbs_id, String accountCode,  String bic,
            String beginPeriod, String endPeriod, String budgetcode) 
                    throws FormattedSinkerException, DocSyncException {
        
        ContentResult content = new ContentResult();
        
        // The header carries the content type both as the DefaultContent type and as its CT entry;
        // L is added only when the data source reports a budget limit.
        content.header = new DefaultContent("doc/budget_item_extract");
        content.header.add("CT", "doc/budget_item_extract");
        
        AccountInfo account = findAccount(connection, bic, accountCode);
        BudgetDataSource datasource = 
        	new BudgetDataSource(connection, bbs_id, account,
                    beginPeriod, endPeriod, budgetcode);
          
        BigDecimal budgetLimit = datasource.getBudgetLimit();
        if(budgetLimit != null) {
            content.header.add("L", budgetLimit.toString());
        }
        
        // The operations vector itself is returned as the rows, so payment documents added below
        // land after the operations in that same vector.
        Vector elements = datasource.getOperations();
        // The running total starts at scale 2, and BigDecimal.add keeps the larger scale, so
        // totals of two-decimal amounts stay at two decimals.
        BigDecimal launched = new BigDecimal("0.00");
        
        for(int i = 0; i < elements.size(); i++) {
            DefaultContent aItem = (DefaultContent)elements.elementAt(i);
            // Without a budget code the operations pass through with no IE or IEP values set.
            if(budgetcode != null) {
              launched = accumulateBudgetItem(aItem, launched, budgetLimit);
            }
        }
        
        if(budgetcode != null) {
          Vector deffered = datasource.getPaymentDocuments();
        
          for(int i = 0; i < deffered.size(); i++) {
            DefaultContent item = (DefaultContent)deffered.elementAt(i);
            if(budgetcode != null) {
               launched = accumulateBudgetItem(item, launched, budgetLimit);
               // Each payment document is totalled after every operation, so its IE continues the
               // sum that the operations built up.
               elements.addElement(item);
            }
          }
        }
        content.rows = elements;
        return content;
    }
    
    /**
     * Adds the item's D amount to the running total, writes the new total as IE and, for a nonzero
     * limit, the percentage of the limit as IEP, then returns the new total for the next item.
     * Example with limit 200.00 and D values 50.00 then 30.00: the first item gets IE 50.00 and
     * IEP 25.0000, the second IE 80.00 and IEP 40.0000. A D value BigDecimal cannot parse throws
     * NumberFormatException.
     */
    private BigDecimal accumulateBudgetItem(DefaultContent item, 
                                    BigDecimal launched, BigDecimal budgetLimit)
    {
        BigDecimal itemValue = new BigDecimal(item.getValue("D"));        
        BigDecimal accumulated = launched.add(itemValue);
        // Rounding mode 5 is BigDecimal.ROUND_HALF_DOWN, and the result keeps the dividend's
        // scale, which is the 4 digits of accumulated times 100.00. A null or zero budgetLimit
        // leaves IEP unset.
        item.set("IE", accumulated.toString());
        if(budgetLimit != null && budgetLimit.signum() != 0) {
            BigDecimal percent = accumulated.multiply(new BigDecimal("100.00")).divide(budgetLimit, 5);
            item.set("IEP", percent.toString());
        }
        
        return accumulated;
    }
    
    /**
     * Finds the account by code and BIC, restricted to currency UAH; zero or several matches throw
     * a plain RuntimeException, which load wraps in SinkerException.
     */
    public AccountInfo findAccount(DatabaseConnection connection, String bic, String accountCode) 
    	throws DocSyncException 
    {
    	SortableObjectSet result = connection.query(
    	    new ObjectQuery(AccountInfo.class, 
    		    "account=={0} && bic=={1} && currency=={2}", 
    			accountCode, bic, "UAH"));
    	
    	if (result.size() != 1)
    	    throw new RuntimeException("Account not found");
    	
    	return (AccountInfo)result.getObject(0);    		
    }
}
