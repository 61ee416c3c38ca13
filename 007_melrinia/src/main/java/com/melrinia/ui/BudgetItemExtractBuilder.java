/*
 * Builds a key/value extract for one budget item of a stored document, reading values from the
 * document's raw content array by the field positions of the doc/budget_expense_list template.
 * buildItemExtract copies document fields under extract keys, several of them under two names. It
 * then adds status, version and the item's name and amount, and finally sets flag fields from the
 * wait-commit state and status codes. setSignGroup must be called before building for the
 * signature count to be appended to the status.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.PersistentDocument;

class BudgetItemExtractBuilder {
    
    /**
     * Resolved once per builder; its getIdxByFieldName gives the position in a document's content
     * array as a decimal string.
     */
    private DocumentContent expenseListMeta = RecordConverter.getTemplate("doc/budget_expense_list");
    
    /**
     * Optional; while it is null, the status is written without the signature suffix.
     */
    private String signGroup;
    
    public BudgetItemExtractBuilder() {}
    
    public void setSignGroup(String sg) {
        this.signGroup = sg;
    }
    
    /**
     * Parses the template's index for key and formats the content element at that position. A
     * non-numeric index throws NumberFormatException, and an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getFieldValue(Object[] content, String key) {
        int index = Integer.parseInt(expenseListMeta.getIdxByFieldName(key));
        return RecordConverter.formatValue(content[index]);
    }
    
    private static final String ID_KEY = "ID";
    
    private static final String DATE_DOC_KEY = "DATE_DOC";
    
    private static final String OD_KEY = "OD";
    
    private static final String NUM_DOC_KEY = "NUM_DOC";
    
    private static final String ND_KEY = "ND";
    
    private static final String DOC_TYPE_KEY = "DOC_TYPE";
    
    private static final String OPER_DATE_KEY = "OPER_DATE";
    
    private static final String OPER_ID_KEY = "OPER_ID";
    
    private static final String PA_KEY = "PA";
    
    private static final String RECIPIENT_KEY = "RECIPIENT";
    
    private static final String RECIPIENT_INN_KEY = "RECIPIENT_INN";
    
    private static final String RECIPIENT_BIC_KEY = "RECIPIENT_BANK_BIC";
    
    private static final String PAYMENT_DETAILS_KEY = "PAYMENT_DETAILS";
    
    private static final String RECIPIENT_ACCOUNT_KEY = "RECIPIENT_ACCOUNT";
    
    private static final String CURRENT_ACTION_KEY = "CURRENT_ACTION";
    
    private static final String STATUS_KEY = "ST";
    
    private static final String VERSION_KEY = "V";
    
    private static final String CODE_KEY = "CODE";
    
    private static final String AMOUNT_KEY = "AMOUNT";
    
    private static final String SUM_KEY = "SUM";
    
    public static final String ITEM_EXTRACT_TEMPLATE = "doc/budget_item_extract";
    
    public KeyValueContent buildItemExtract(PersistentDocument doc, Long extId, ItemInfo item) {
        Object[] content = doc.getContent();
        KeyValueContent itemExtract = new KeyValueContent(ITEM_EXTRACT_TEMPLATE);
        itemExtract.putField(ID_KEY, extId.toString());
        // DATE_DOC and NUM_DOC are each written under two keys with the same value: DATE_DOC and
        // OD, NUM_DOC and ND.
        itemExtract.putField(DATE_DOC_KEY, getFieldValue(content, "DATE_DOC"));
        itemExtract.putField(OD_KEY, getFieldValue(content, "DATE_DOC"));
        itemExtract.putField(NUM_DOC_KEY, getFieldValue(content, "NUM_DOC"));
        itemExtract.putField(ND_KEY, getFieldValue(content, "NUM_DOC"));
        
        itemExtract.putField(DOC_TYPE_KEY, getFieldValue(content, "OPER_CODE"));
        itemExtract.putField(OPER_DATE_KEY, getFieldValue(content, "OPER_DATE"));
        itemExtract.putField(OPER_ID_KEY, getFieldValue(content, "OPER_ID"));
        itemExtract.putField(PA_KEY, getFieldValue(content, "PAYER_ACCOUNT"));
        itemExtract.putField(RECIPIENT_KEY, getFieldValue(content, "RCPT_NAME"));
        itemExtract.putField(RECIPIENT_INN_KEY, getFieldValue(content, "RCPT_INN"));
        itemExtract.putField(RECIPIENT_BIC_KEY, getFieldValue(content, "RCPT_BANK_BIC"));
        itemExtract.putField(PAYMENT_DETAILS_KEY, getFieldValue(content, "PAYMENT_DETAILS"));
        itemExtract.putField(RECIPIENT_ACCOUNT_KEY, getFieldValue(content, "RCPT_ACCOUNT"));
        itemExtract.putField(CURRENT_ACTION_KEY, getFieldValue(content, "CURRENT_ACTION"));
        // For status 1 or 9001 with a sign group set, the status gets the count of set bits in the
        // document's sign-group mask plus the sign group. For example, status 1, mask 0b101 and
        // sign group "3" give "1;2/3".
        String status = Integer.toString(doc.getStatus());
        if ((doc.getStatus() == 1 || doc.getStatus() == 9001) && signGroup != null) {
            status += ";" + Integer.toString(countSetBits(doc.getSignGroups())) + "/" + signGroup;
        }
        itemExtract.putField(STATUS_KEY, status);
        itemExtract.putField(VERSION_KEY, Integer.toString(doc.getVersion()));
        // A missing item name is written as an empty string; AMOUNT and SUM carry the same amount
        // text.
        itemExtract.putField(CODE_KEY, item.hasName() ? item.getName() : "");
        itemExtract.putField(AMOUNT_KEY, item.getAmount().toString());
        itemExtract.putField(SUM_KEY, item.getAmount().toString());
        // Wait-commit takes precedence: such a document gets S=2 and SS=1 whatever its status.
        // Only otherwise do statuses 9000 to 9002 get S=1, and other documents get neither flag
        // here.
        if (doc.isWaitCommit()) {
            itemExtract.setField("S", "2");
            itemExtract.setField("SS", "1");
        } else if (doc.getStatus() == 9000
                   || doc.getStatus() == 9001
                   || doc.getStatus() == 9002) {
            itemExtract.setField("S", "1");
        }
        return itemExtract;
    }
    
    /**
     * Counts set bits by summing adjacent bit pairs, then nibbles, then bytes in parallel, which
     * gives the same result as Integer.bitCount. For example, 0b1011 yields 3; the final mask
     * keeps six bits, enough for a count of 32.
     */
    private static int countSetBits(int val) {
        val = val - ((val >>> 1) & 0x55555555);
        val = (val & 0x33333333) + ((val >>> 2) & 0x33333333);
        val = (val + (val >>> 4)) & 0x0F0F0F0F;
        val = val + (val >>> 8);
        val = val + (val >>> 16);
        return val & 0x0000003F;
    }
    
}
