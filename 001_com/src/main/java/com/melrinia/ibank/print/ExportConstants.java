/*
 * Shared string keys and document type ids. THIRD_SIGN_DOC_TYPES comes from Arrays.asList, so it
 * is fixed-size and adding or removing elements throws.
 */
package com.melrinia.ibank.print;

import java.util.Arrays;
import java.util.List;

public interface ExportConstants {

    String USER_DATA = "user-data";
    String BANK_DATA = "bank-data";
    String RECALL_DATA = "recall-data";
    
    String THIRD_SIGN_PRINT_PROPERTY = "documents.third_sign.print";
    
    List<String> THIRD_SIGN_DOC_TYPES = Arrays.asList(
            "doc/payment",
            "doc/payment_request",
            "doc/accreditiv",
            "doc/encashed_contract");
    
}
