/*
 * Turns the document's "A" attribute into an ATTACHMENTS list of name and formatted size entries.
 * The attribute is converted to Cp1251 bytes and read back as successive EncodedText records from
 * one stream.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.EncodedText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Заполнения содержимого данных в зависимости от прикреплений и размера
 */

public class AttachmentsContentPreparer implements IBankDataContentPreparer {

    public boolean accepts(PersistentDocument doc) {
        // Only documents with a non-empty "A" attribute qualify, so fillContent can rely on it
        // being non-null.
        String att = doc.getAttribule("A");
        return att != null && att.length() > 0;
    }

    /**
     * заполнение данных о размере вложения
     */
    public void fillContent(PersistentDocument doc, History hist, Map content) {
    	List attachments = new ArrayList();
    	String aatts=doc.getAttribule("A");
    	try {
    			ByteArrayInputStream bais = new ByteArrayInputStream(aatts.getBytes("Cp1251"));
				EncodedText et = new EncodedText(bais, "Cp1251");
    			// Each new EncodedText reads on from the same stream, so the loop walks successive
    			// records until one reports size zero.
    			while (et.size() > 0)
				{
					Map candidate = new HashMap();
					 candidate.put("NAME", et.getString("NAME"));
			         // SIZE must parse as a float; the number is passed to formatSize for display.
			         candidate.put("SIZE", com.melrinia.ibank.export.ExportTextUtils.formatSize(Float.valueOf(et.getString("SIZE"))));
					 attachments.add(candidate);
					 et = new EncodedText(bais, "Cp1251");
				}
    	} catch (IOException ioe) {
		}
		// The list is stored even when it is empty or reading stopped early with an IOException.
		content.put("ATTACHMENTS", attachments);
    }

}
