/*
 * Reads and edits the attachment list that a document keeps in attribute "A" as a run of
 * serialized DefaultContent records, and keeps a running count in the content field ATT_CNT.
 * collectAttachments and collectContents pass each record to a collector visitor through
 * forEachAttachment. removeAttachment rewrites the attribute without the records whose ID matches.
 * indexByExternalId loads each record's attachment and keys the record by that attachment's
 * external ID.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AttachmentUtil {

	private AttachmentUtil() {
		
	}

  /**
   * Returns the numeric ID of each attachment stored in attribute "A", in stored order.
   */
  public static List collectAttachments(PersistentDocument document) throws IOException {
    List attContent = new ArrayList();
    forEachAttachment(document, new IdCollector(attContent));
    return attContent;
  }

  public static List collectContents(PersistentDocument document) throws IOException { 
    List contents = new ArrayList();
    forEachAttachment (document, new ContentCollector(contents));
    return contents;
  }

  public static Map indexByExternalId(List attContent, DatabaseConnection db) throws DocSyncException {
    Map result = new HashMap();
    for (Iterator it = attContent.iterator(); it.hasNext();) {
      DefaultContent content = (DefaultContent) it.next();
      // The record's ID must parse as a long, or a NumberFormatException escapes.
      long id = Long.parseLong(content.getValue("ID"));
      Attachment att = (Attachment) db.load(id);
      String externalId = att.externalId;
      // Records whose attachment has no external ID are left out; when two records share an
      // external ID, the later record replaces the earlier one.
      if (externalId != null)
        result.put(Long.parseLong(externalId), content);
    }
    return result;
  }

  private static void forEachAttachment (PersistentDocument doc,
      ContentVisitor visitor) throws IOException
  {
    String s = doc.getAttribule("A");
    // A null or empty attribute means there are no records, so the visitor is never called.
    if (s != null && s.length() > 0) {
      ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
      DefaultContent desc = new DefaultContent(bais, null);
      // A record with no keys ends the loop; each new record is read from the same stream, so
      // records reach the visitor in stored order.
      while (desc.getNumKeys() > 0) {
        visitor.visit(desc);
        desc = new DefaultContent(bais, null);
      }
    }
  }

  public static void removeAttachment(PersistentDocument doc, long id) throws IOException {
    String s = doc.getAttribule("A");
    if (s != null && s.length() > 0) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
      DefaultContent desc = new DefaultContent(bais, null);
      while (desc.getNumKeys() > 0) {
        String ids = desc.getValue("ID");
        // IDs are compared as strings, so a stored "07" would not match id 7; the kept records are
        // rewritten in their original order.
        if (!ids.equals(String.valueOf(id)))
          desc.writeTo(baos);
        desc = new DefaultContent(bais, null);
      }
      doc.setAttribule("A", baos.toString());
    }
  }

  public static void addAttachmentCount(PersistentDocument doc, int count) throws SinkerException {
    DocumentData content = doc.getDocumentContent();
    int c;
    try {
      // A missing or non-numeric count starts at 0; for example, a stored "5" with count -2 gives
      // "3".
      c = Integer.parseInt(content.getStringField("ATT_CNT"));
    } catch (NumberFormatException e) {
      c = 0;
    }
    c += count;
    content.setField("ATT_CNT", String.valueOf(c));
    doc.setDefaultContent(content.toContent());
  }

}
