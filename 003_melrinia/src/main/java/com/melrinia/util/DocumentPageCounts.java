/*
 * Fixed table from document type keys to page counts, filled once in the constructor; values are
 * boxed Integers, so readers get Object and must cast.
 */
package com.melrinia.util;

final class DocumentPageCounts extends java.util.HashMap{
    
    DocumentPageCounts(){
        put("doc/letter", new Integer(8));
        put("doc/ua_currency_convert", new Integer(28));
        put("doc/ua_currency_payment", new Integer(59));
        put("doc/ua_currency_purchase", new Integer(38));
        put("doc/ua_currency_sale", new Integer(25));
        put("doc/pay_sheet", new Integer(18));
        put("doc/card_prolongation", new Integer(7));
        put("doc/fire_staff_order", new Integer(6));
        put("doc/assign_card_order", new Integer(6));
    }
       
}
