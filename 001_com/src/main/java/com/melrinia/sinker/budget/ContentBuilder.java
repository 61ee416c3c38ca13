/*
 * Turns a stored budget expense document and one matched expense line into a flat Content row for
 * the budget extract report. Field values are read from the raw content array through the
 * doc/budget_expense_list definition and copied under the report's column keys. They are combined
 * with status, version, code and amount. setSignNum must be called before make for the signature
 * counter to appear in the status.
 */
package com.melrinia.sinker.budget;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.web.protocol.Content;

public class ContentBuilder {
    /**
     * These are the output column keys; several are short aliases filled with the same value as a
     * longer key, such as OD with DATE_DOC and ND with NUM_DOC.
     */
    public static final String DOC_ID = "ID";
	public static final String DATE_DOC = "DATE_DOC";
	public static final String OD = "OD";
	public static final String NUM_DOC = "NUM_DOC";
	public static final String ND = "ND";
	public static final String DOC_TYPE = "DOC_TYPE";
	public static final String OPER_DATE = "OPER_DATE";
	public static final String OPER_ID = "OPER_ID";
	public static final String PA = "PA";
	public static final String RECIPIENT = "RECIPIENT";
	public static final String RECIPIENT_INN = "RECIPIENT_INN";
	public static final String RECIPIENT_BANK_BIC = "RECIPIENT_BANK_BIC";
	public static final String RECIPIENT_BANK_NAME = "RECIPIENT_BANK_NAME";
	public static final String PAYMENT_DETAILS = "PAYMENT_DETAILS";
	public static final String RECIPIENT_ACCOUNT = "RECIPIENT_ACCOUNT";
	public static final String CURRENT_ACTION = "CURRENT_ACTION";
	public static final String STATUS = "ST";
	public static final String VERSION = "V";
	public static final String CODE = "CODE";
	public static final String AMOUNT = "AMOUNT";
	public static final String SUM = "SUM";

    public static final String REPORT_TYPE = "doc/budget_item_extract";
    private ContentMeta template;
	private String docSignNum;

    public ContentBuilder() {
        // The template resolves field names to positions in the content array for every later
        // getFieldValue call.
        template = ContentConverter.getDocDef("doc/budget_expense_list");
    }

	public void setSignNum(String signNum) {
		docSignNum = signNum;
	}

	public String getFieldValue(Object[] docContent, String name) {
        return template.getStringValue(name, docContent);
    }

    /**
     * The id argument is written as the ID column, and expenseItem supplies only the code and
     * amount.
     */
    public Content make(PersistentDocument persistentDocument, Long id, ExpenseItem expenseItem) {
        Object[] docContent = persistentDocument.getContent();
        Content content = new Content();
        content.put(ContentBuilder.DOC_ID, id.toString());
        content.put(ContentBuilder.DATE_DOC, getFieldValue(docContent, "DATE_DOC"));
        content.put(ContentBuilder.OD, getFieldValue(docContent, "DATE_DOC"));
        content.put(ContentBuilder.NUM_DOC, getFieldValue(docContent, "NUM_DOC"));
        content.put(ContentBuilder.ND, getFieldValue(docContent, "NUM_DOC"));
        content.put(ContentBuilder.DOC_TYPE, getFieldValue(docContent, "OPER_CODE"));
        content.put(ContentBuilder.OPER_DATE, getFieldValue(docContent, "OPER_DATE"));
        content.put(ContentBuilder.OPER_ID, getFieldValue(docContent, "OPER_ID"));
        content.put(ContentBuilder.PA, getFieldValue(docContent, "PAYER_ACCOUNT"));
        content.put(ContentBuilder.RECIPIENT, getFieldValue(docContent, "RCPT_NAME"));
        content.put(ContentBuilder.RECIPIENT_INN, getFieldValue(docContent, "RCPT_INN"));
        content.put(ContentBuilder.RECIPIENT_BANK_BIC, getFieldValue(docContent, "RCPT_BANK_BIC"));
        // The bank name column is always left blank.
        content.put(ContentBuilder.RECIPIENT_BANK_NAME, "");
        content.put(ContentBuilder.PAYMENT_DETAILS, getFieldValue(docContent, "PAYMENT_DETAILS"));
        content.put(ContentBuilder.RECIPIENT_ACCOUNT, getFieldValue(docContent, "RCPT_ACCOUNT"));
        content.put(CURRENT_ACTION, getFieldValue(docContent, "CURRENT_ACTION"));

        String status = Integer.toString(persistentDocument.getStatus());
        // For statuses 1 and 9001 with a known sign number, the status gains the count of set bits
        // in the sign groups over the required number: status 1 with groups 0b101 and sign number
        // "3" gives "1;2/3".
        if ((persistentDocument.getStatus() == 1
                || persistentDocument.getStatus() == 9001) && docSignNum != null) {
            status += ";" + Integer.toString(Integer.bitCount(persistentDocument.getSignGroups())) + "/" + docSignNum;
        }
        content.put(ContentBuilder.STATUS, status);
        content.put(ContentBuilder.VERSION, Integer.toString(persistentDocument.getVersion()));
        content.put(ContentBuilder.CODE, expenseItem.hasCode() ? expenseItem.getCode() : "");
        // AMOUNT and SUM both carry the same line amount as a string.
        content.put(ContentBuilder.AMOUNT, expenseItem.getAmount().toString());
        content.put(ContentBuilder.SUM, expenseItem.getAmount().toString());

        // Waiting for commit takes precedence and sets S to 2 and SS to 1. Otherwise statuses 9000
        // to 9002 set only S to 1, and other documents get neither key.
        if (persistentDocument.isWaitCommit()) {
            content.put("S", "2");
            content.put("SS", "1");
        } else if (persistentDocument.getStatus() == 9000
                || persistentDocument.getStatus() == 9001
                || persistentDocument.getStatus() == 9002) {
            content.put("S", "1");
        }

        return content;
    }
}
