package com.melrinia.ui;

import java.util.Map;

/**
 * Data the salary employees export adds to the employee records: the client's details for the
 * file header and the names of the card types.
 */
public interface QueryService {

   /**
    * FORMING_DATE, AGREEMENT_NUM, AGREEMENT_DATE (both dates as yyyy-MM-dd), NAME and INN.
    */
   public Map getColumns() throws Exception;

   /**
    * Card type name (CARD_TYPE) by the card type's external id.
    */
   public Map getFormattedColumns() throws Exception;
}
