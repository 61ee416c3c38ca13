/*
 * Turns PersistentDocuments into list rows. Each addContent call builds a DefaultContent of
 * documentType from the mapped fields and adds markers for status, sign count, synchronization,
 * attachments, resolution and the last history value. The row is appended to a Vector that
 * getContents returns. For "doc/letter" with ownerKey set, documents are first filtered on their
 * OWN attribute and status 11.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.DocumentType;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.Messages;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

class DocumentContentBuilder
{
  private String documentType;
  private String signSuffix;
  private String ownerKey;
  /**
   * One row is added per accepted document, and getContents returns this same Vector.
   */
  private Vector contents;
  /**
   * Keys are numeric strings used as source field indexes, and values are the target field names.
   */
  private Hashtable fieldMapping;
  DocumentType config;

  public DocumentContentBuilder(String documentType, String signSuffix, Hashtable fieldMapping, String ownerKey, DocumentType config)
  {
    this.documentType = documentType;
    this.fieldMapping = fieldMapping;
    this.signSuffix = signSuffix;
    this.ownerKey = ownerKey;
    contents = new Vector();
    this.config = config;
  }

  public void addContent(Long docId, PersistentDocument doc) throws SinkerException
  {
    // ownerKey is only tested for null. Status 11 is kept only when OWN is "B", and other statuses
    // are dropped when OWN is "B".
    if (ownerKey != null && documentType.equals("doc/letter"))
    {
      String owner = doc.getAttribule("OWN");
      if (doc.getStatus() == 11)
      {
        if (owner == null || owner.equals("B") == false)
          return;
      }
      else if (owner != null && owner.equals("B"))
        return;
    }
    DefaultContent defaultDocument = doc.getDefaultCont();
    DefaultContent res = new DefaultContent(documentType);
    String[] fields = DocumentTypes.getDocumentData(documentType).getIds();
    for (Iterator i = fieldMapping.keySet().iterator(); i.hasNext();)
    {
      String oldName = (String) i.next();
      // A non-numeric key throws NumberFormatException. For key "5", the value is copied when the
      // source has more than 5 keys. Otherwise it is set to "" when the type defines more than 5
      // ids. Otherwise an exception is thrown.
      int idx = Integer.parseInt(oldName);
      if (idx < defaultDocument.getNumKeys())
        res.set((String) fieldMapping.get(oldName), defaultDocument.getValue(oldName));
      else if (idx < fields.length)
        res.set((String) fieldMapping.get(oldName), "");
      else
        throw new SinkerException(4, Messages.getMessage("CanNotGetDocumentField", oldName));
    }

    String signs = "";
    // Sign info is added only for these four statuses and a non-null suffix. With two bits set and
    // suffix "3", a status-1 document gets ST "1;2/3".
    if ((doc.getStatus() == 1 ||
         doc.getStatus() == 9001 ||
         doc.getStatus() == 1003 ||
         doc.getStatus() == 9003)
        && signSuffix != null)
    {
      int count = countSigns(doc.getSignGroups());
      signs = Integer.toString(count) + "/" + signSuffix;
    }

    // isWaitCommit takes priority over the status-based marker. Statuses 9000 to 9004 otherwise
    // get S=1, and all other documents get no S.
    if (doc.isWaitCommit())
    {
      res.set("S", "2"); // полусинхронизированный документ
      res.set("SS", "1");
    }
    else if (
      (doc.getStatus() == 9000) ||
      (doc.getStatus() == 9001) ||
      (doc.getStatus() == 9002) ||
      (doc.getStatus() == 9003) ||
      (doc.getStatus() == 9004)
      )
      res.set("S", "1"); // синхронизированный документ

    res.set("CT", documentType);
    if (signs.length() != 0)
      res.set("ST", Integer.toString(doc.getStatus()) + ";" + signs);
    else
      res.set("ST", Integer.toString(doc.getStatus()));
    res.set("ID", docId.toString());
    res.set("EXT_ID", doc.getExternalID());
    res.set("V", Integer.toString(doc.getVersion()));
    if (config.isAttachmentsSupported())
    {
      // A is set to "1" only when ATT_CNT parses to a positive number; a non-numeric value throws
      // NumberFormatException.
      String attrVal = doc.getDocumentContent().getStringField("ATT_CNT");
      if (attrVal != null && attrVal.length() != 0 && Integer.parseInt(attrVal) > 0)
        res.set("A", "1");
    }

    String rsltn = doc.getAttribule("R");
    List list = Arrays.asList(new String[] {"doc/bank_ua_payment_request", "doc/bill", "doc/deposit_agreement", "doc/cash_management_agreement"});
    // R "0" is set only when there is no resolution, and the type is in the list or the status is
    // 11.
    if ((rsltn == null || rsltn.length() == 0) && (list.contains(documentType) || doc.getStatus() == 11))
      res.set("R", "0");
    res.set("T", parseHistoryValue(doc.getAttribule("H")));
    contents.addElement(res);
  }

  public Vector getContents()
  {
    return contents;
  }

  private static int countSigns(int signGroups)
  {
    // Returns the number of set bits in signGroups.
    return DocumentSigner.bitCount(signGroups);
  }

  private static String parseHistoryValue(String history)
  {
    // Takes the last line, splits it on tabs, and returns the trimmed text after the first "=" of
    // the second token. For example, "old\n12:00\tby= v1\tok" yields "v1"; fewer than two tokens
    // yields "".
    if (history == null)
      return "";

    int pos = history.lastIndexOf('\n');
    if (pos != -1)
      history = history.substring(pos + 1);

    StringTokenizer st = new StringTokenizer(history, "\t");
    if (st.countTokens() < 2)
      return "";
    else
    {
      st.nextToken();
      String token = st.nextToken();
      int idx = token.indexOf("=");
      return idx == -1 ? "" : token.substring(idx + 1).trim();
    }
  }
}
