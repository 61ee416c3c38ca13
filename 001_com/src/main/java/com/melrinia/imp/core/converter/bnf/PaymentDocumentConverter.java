/*
 * Copies bank documents from the input file to a Cp1251 text output as blocks of key=value lines,
 * writing a Content-Type header line whenever the document type differs from the previous one.
 * Each doc/payment with a non-empty BUDGET_EXPENSE list yields a separate doc/budget_expense_list
 * built from the payment's fields and list items. The two are tied by one counter value, stored as
 * $ID$ in the payment and as $LINKED_ID$ in the new document. These lists are held in memory and
 * written after every source document, under one header of their own.
 */
package com.melrinia.imp.core.converter.bnf;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.objects.ImportSession;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentDocumentConverter implements IConverter {

    @Override
    @SneakyThrows
    public void convert(ConverterContext ctx, ImportSession session) throws IOException {
        try (IBankDocumentReader r = new IBankDocumentReader(ctx.getInputFile());
             PrintWriter out = new PrintWriter(ctx.getOutputFile(),"Cp1251")
        ) {
            // Null until the first header is written; it also tells writeHeader whether a
            // separating blank line is needed.
            String headerDocType = null;
            ImportDocument pnDoc;
            ImportDocument bgExDoc;
            List<ImportDocument> docs = new ArrayList<>();
            int linkedId = 0;
            while (r.hasDocument()) {
                pnDoc = r.nextDocument();
                String docType = pnDoc.getDocType();
                // Consecutive documents of the same type share one header, so the types payment,
                // payment, order produce two headers.
                if (headerDocType == null || !headerDocType.equals(docType)) {
                    writeHeader(out, docType, headerDocType == null);
                    headerDocType = docType;
                }
                // Extraction runs before writing, so the $ID$ added here appears in the payment's
                // output; the first linked pair gets 0 and the next gets 1.
                if ((bgExDoc = extractBudgetExpenseList(pnDoc)) != null) {
                    docs.add(bgExDoc);
                    pnDoc.put("$ID$", String.valueOf(linkedId));
                    bgExDoc.put("$LINKED_ID$", String.valueOf(linkedId));
                    linkedId++;
                }
                writeInFile(out, pnDoc);
            }
            // Passing false gives the blank line that separates this section from the last
            // document block.
            if (!docs.isEmpty()) {
                writeHeader(out,"doc/budget_expense_list", false);
                for(ImportDocument doc : docs) {
                    writeInFile(out, doc);
                }
                // Set only when at least one list was extracted, and the map put here is empty.
                session.addAttribute("LINKED_IDS", new HashMap<String,String>());
            }
        }
    }

    private void writeHeader(PrintWriter out, String docType, boolean isFirst) {
        if (!isFirst) {
            out.println();
        }
        out.append("Content-Type=").println(docType);
    }

    /**
     * Each document starts with a blank line, and null values are written as empty, so an AMOUNT
     * key holding null becomes AMOUNT=.
     */
    private void writeInFile(PrintWriter out, ImportDocument doc) {
        out.println();
        for (String key : doc.keySet()) {
            String v = doc.get(key);
            out.append(key).append("=").println(v != null ? v : "");
        }
    }

    /**
     * Returns null for non-payment documents and for payments whose BUDGET_EXPENSE list is empty.
     * Items are copied under ITEM_-prefixed names, so the source AMOUNT becomes ITEM_AMOUNT, and
     * each new record keeps the index of its source item.
     */
    private ImportDocument extractBudgetExpenseList(ImportDocument pnDoc) {
        if (!"doc/payment".equals(pnDoc.getDocType())) {
            return null;
        }
        ImportDocumentList sourceItems;
        if ((sourceItems = pnDoc.getListField("BUDGET_EXPENSE")).isEmpty()) {
            return null;
        }
        ImportDocumentRecord bgRecord;
        ImportDocument bgExDoc = new ImportDocument();
        bgExDoc.setDocType("doc/budget_expense_list");
        bgExDoc.put("DATE_DOC", pnDoc.get("DATE_DOC"));
        bgExDoc.put("NUM_DOC", pnDoc.get("NUM_DOC"));
        bgExDoc.put("PAYER_NAME", pnDoc.get("PAYER_NAME"));
        bgExDoc.put("PAYER_BANK_BIC", pnDoc.get("PAYER_BANK_BIC"));
        bgExDoc.put("PAYER_ACCOUNT", pnDoc.get("PAYER_ACCOUNT"));
        bgExDoc.put("AMOUNT", pnDoc.get("AMOUNT"));
        bgExDoc.put("RCPT_NAME", pnDoc.get("RCPT_NAME"));
        bgExDoc.put("RCPT_INN", pnDoc.get("RCPT_INN"));
        bgExDoc.put("RCPT_KPP", pnDoc.get("RCPT_KPP"));
        bgExDoc.put("RCPT_BANK_BIC", pnDoc.get("RCPT_BANK_BIC"));
        bgExDoc.put("RCPT_ACCOUNT", pnDoc.get("RCPT_ACCOUNT"));
        bgExDoc.put("PAYMENT_DETAILS", pnDoc.get("PAYMENT_DETAILS"));
        ImportDocumentList bgExItems = bgExDoc.getListField("ITEMS");
        for (ImportDocumentRecord sItem : sourceItems) {
            bgRecord = bgExItems.createRecord(sItem.getIndex());
            bgRecord.put("ITEM_CODE", sItem.get("ITEM_CODE"));
            bgRecord.put("ITEM_AMOUNT", sItem.get("AMOUNT"));
            bgRecord.put("ITEM_PAYMENT_DETAILS", sItem.get("PAYMENT_DETAILS"));
            bgRecord.put("ITEM_BUDGET_NAME", sItem.get("BUDGET_NAME"));
            bgRecord.put("ITEM_SOURCE_CODE", sItem.get("SOURCE_CODE"));
            bgRecord.put("ITEM_BUDGET_ID", sItem.get("BUDGET_ID"));
            bgRecord.put("ITEM_SECTION", sItem.get("SECTION"));
            bgRecord.put("ITEM_SECTION_ID", sItem.get("SECTION_ID"));
        }
        sourceItems.remove();
        return bgExDoc;
    }
}
