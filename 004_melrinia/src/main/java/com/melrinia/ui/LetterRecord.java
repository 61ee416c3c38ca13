/*
 * Builds one letter's attribute map from an XML element: a date, a numeric document number,
 * several text fields, an icon marking it new and, when attachments exist, an attachment icon and
 * a joined name string. markRead later clears the new icon and disables the record. getValue
 * identifies the letter by its ID text.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Image;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class LetterRecord extends AbstractAttributes {

    private static Image newIcon = BundleLoader.loadImage(ClientTickerDialog.class, "rc/point.png");
    private static Image attachIcon = BundleLoader.loadImage(ClientTickerDialog.class, "rc/attach.gif");
    
    private static final String ID_KEY = "ID";
    private static final String NUM_DOC_KEY = "NUM_DOC";
    private static final String DATE_DOC_KEY = "DATE_DOC";
    private static final String SENDER_KEY = "SENDER";
    private static final String SUBJ_LETTER_KEY = "SUBJ_LETTER";
    private static final String LETTER_BODY_KEY = "LETTER_BODY";
    private static final String REF_KEY = "REF";
    private static final String NEW_KEY = "NEW";
    private static final String ATTACH_KEY = "ATTACH";
    private static final String FORMAT_KEY = "FORMAT";
    
    private static final String[] FIELD_KEYS = new String[] {
    	ID_KEY,
    	SENDER_KEY,
    	SUBJ_LETTER_KEY,
    	LETTER_BODY_KEY,
    	REF_KEY,
    	FORMAT_KEY,
    };

    String attachmentNames = "";
    private boolean read = false;
    
    public LetterRecord(XmlElement letterElement) {
        super();
        attributes.put(NEW_KEY, newIcon);
        
        // Expects day.month.year; an unparsable date is swallowed and stored as null.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        String dateStr = readFirstValue(letterElement, DATE_DOC_KEY); 
		
		Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            
        }
        attributes.put(DATE_DOC_KEY, date);
        
        // Unlike the date, a non-numeric NUM_DOC is not caught, so construction fails with
        // NumberFormatException.
        attributes.put(NUM_DOC_KEY, Long.parseLong(readFirstValue(letterElement, NUM_DOC_KEY)));
       
        for (int i = 0; i < FIELD_KEYS.length; i++) {
        	String key = FIELD_KEYS[i];
        	attributes.put(key, readFirstValue(letterElement, key));
		}
        
        Enumeration attachments = letterElement.getElements(ATTACH_KEY);
        if (attachments.hasMoreElements()) {
        	while (attachments.hasMoreElements()) {
				XmlElement attachElement = (XmlElement) attachments.nextElement();
				// Names are joined with four spaces and no leading separator, so attachments "a"
				// and "b" give "a    b".
				attachmentNames += (attachmentNames.length() == 0 ? "" : "    ") + attachElement.getText();
			}
        }
        
        // The icon depends on the joined text, so attachments whose texts are all empty add no
        // icon.
        if (attachmentNames.length() != 0) { 
        	attributes.put(ATTACH_KEY, attachIcon);
        }
       

        setEnabled(true);
     
    }
    
    @Override
    public Object getValue() {
        return attributes.get(ID_KEY);
    }
    
    public String getBody() {
    	return (String) attributes.get(LETTER_BODY_KEY);
    }
    
    public String getAttachmentNames() {
    	return attachmentNames;
    }

	public boolean isRead() {
		return read;
	}
	
	public boolean isFormatted() {
		// Only the exact string "1" counts as formatted; a missing FORMAT value reads as false.
		return "1".equals(attributes.get(FORMAT_KEY));
	}
    
    public void markRead() {
        attributes.put(NEW_KEY, null);
        read = true;
        setEnabled(false);
    }
}
