/*
 * Answers lookup requests for reference lists ("thesaurus" responses) and serves other loaders
 * through resolveReference. A SID such as "2.accounts" picks the database and storage class. Known
 * reference types go through loadReferences, which builds a filtered query with buildQuery,
 * optionally pages the results and turns each object into an entry via toContent. Any other SID
 * goes to loadStructPay, which first registers the structure type from the request when it is
 * unknown.
 */
package com.melrinia.sinker;

import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.ExpressionBuilder;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.Acc2StructPay;
import com.melrinia.sinker.core.CommonRef;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.StructPayRefs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReferenceContentsLoader implements DataLoader {
  /**
   * Status pairs used by toContent: "1" becomes "101" and "3" becomes "103" unless the status is
   * already "100".
   */
  public static final String STATUS_FROM_3 = "3";
  public static final String STATUS_FROM_1 = "1";
  public static final String STATUS_DONE = "100";
  public static final String STATUS_TO_1 = "101";
  public static final String STATUS_TO_3 = "103";

  protected String values = null;
  protected String query = null;

  @Override
  public boolean isReusable() {
    return true;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
    values = request.params.getProperty("VALUES");
    query = request.params.getProperty("QUERY");

    String sid = request.params.getProperty("SID");

    Handler.writeLog("[ReferenceContentsLoader] : SID = " + sid);
    Handler.writeLog("[ReferenceContentsLoader] : FIELDS = " + request.params.getProperty("FIELDS"));
    Handler.writeLog("[ReferenceContentsLoader] : SORTING_FIELDS = " + request.params.getProperty("SORTING_FIELDS"));
    Handler.writeLog("[ReferenceContentsLoader] : PAGE_SIZE = " + request.params.getProperty("PAGE_SIZE"));
    Handler.writeLog("[ReferenceContentsLoader] : PAGE_NUMBER = " + request.params.getProperty("PAGE_NUMBER"));


    // The SID is checked only after the request parameters have been logged.
    if ( sid == null ) {
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "SID"));
    }

    DatabaseConnection db = (DatabaseConnection) request.params.get("$client_db");

    ConfigSection c = resolveReference(sid, request.params, db);
    return new ServiceResponse(request.uid, c, "thesaurus");
  }

  /**
   * Routing by example: "1.acc2struct_pay" reads Acc2StructPay from the client database with no
   * filter; "1.x" with a known type x reads the main database; "2.x" with a known type x reads the
   * client database; anything else with a dot, such as "3.x" or an unknown type, goes to
   * loadStructPay.
   */
  protected ConfigSection resolveReference(String sid, Properties params, DatabaseConnection db) throws SinkerException {
    int dotIdx = sid.indexOf('.');
    if ( dotIdx == -1 ) {
      throw new SinkerException(4, Messages.getMessage("UnknownRefernceType", sid));
    }
    // Everything after the first dot is kept, so "1.a.b" yields "a.b".
    String _sid = sid.substring(dotIdx + 1);

    if ( sid.equals("1.acc2struct_pay") ){
      return loadReferences(db, "acc2struct_pay", Acc2StructPay.class, null);
    } else if ( sid.startsWith("1.") && DocumentTypes.isKnownType(_sid) ) {
      return loadReferences(Handler.getMainDatabase(), _sid, Reference.class, params);
    } else if ( sid.startsWith("2.") && DocumentTypes.isKnownType(_sid) ) {
      return loadReferences(db, _sid, Reference.class, params);
    } else {
      return loadStructPay(db, _sid, params);
    }
  }

  protected ConfigSection loadStructPay(DatabaseConnection db, String sid, Properties params) throws SinkerException {

    // register the structure type if it is not known yet
    try {
      // A failed lookup means the type is unregistered, so it is built from the THESAURUS_ITEM
      // XML, typed "struct/" + sid, and registered for this and later calls.
      DocumentTypes.getFieldTypes("struct/" + sid);
    } catch (Exception e) {
      XmlElement dt = new XmlElement();
      dt.parse( params.getProperty("THESAURUS_ITEM") );
      dt.setAttribute("TYPE", "struct/" + sid);
      DocumentTypes.register(dt);
    }

    ConfigSection cs = new ConfigSection(sid);
    String query = params.getProperty("QUERY");

    try {
      String qStr = null;
      Vector vData = null;

      if (query != null) {
        ExpressionBuilder builder = new ExpressionBuilder("struct/" + sid, query, "content");
        // The structure name is bound as parameter 0, and the caller's QUERY is compiled against
        // the registered field types and AND-ed with it.
        qStr = "name=={0} && (" + builder.build() + ")";
      } else {
        qStr = "name=={0}";
      }

      ObjectQuery oq = new ObjectQuery(StructPayRefs.class, qStr);
      oq.setParameter(0, sid);
      SortableObjectSet result = db.query(oq);
      for (int i=0; i<result.size(); i++) {
        StructPayRefs sp = (StructPayRefs) result.getObject(i);
        DocumentData docdata = DocumentTypes.createDocumentData("struct/" + sid, sp.content);
        // Entries are keyed by the database key of each StructPayRefs row.
        cs.addEntry(new ConfigEntry(result.getKey(i).toString(), docdata.toContent()));
      }

    } catch (DocSyncException e) {
      Handler.writeLog("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadStructPay"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotLoadStructPay"));
    }
    return cs;
  }

  protected ConfigSection loadReferences(DatabaseConnection db, String sid, Class className, Properties params) throws SinkerException {
    // Without a database connection the request fails with code 4 instead of querying.
    if (db == null) {
      throw new SinkerException(4, Messages.getMessage("SyncPlease"));
    }

    ConfigSection cs = new ConfigSection(sid);

    try {
      ObjectQuery oq = buildQuery(className, sid, params);
      SortableObjectSet result = db.query(oq);

      int totalTo;
      int i = 0;
      totalTo = result.size();
      // SIZE is the full match count before paging, so clients can compute the number of pages.
      cs.setAttribute("SIZE", Integer.toString(totalTo));

      if (params != null && params.getProperty("PAGE_SIZE") != null && params.getProperty("PAGE_NUMBER") != null) {
        int pageSize = Integer.parseInt( params.getProperty("PAGE_SIZE") );
        int pageNumber = Integer.parseInt( params.getProperty("PAGE_NUMBER") );

        // Pages are zero-based: with PAGE_SIZE 20, PAGE_NUMBER 2 and 45 matches, entries 40 to 44
        // are returned; a start beyond the total returns no entries.
        i = pageSize * pageNumber;
        totalTo = (pageSize + i > totalTo) ? totalTo : pageSize + i;
      }

      for (; i<totalTo; i++) {
        cs.addEntry(toContent(result, i, sid));
      }
    } catch (DocSyncException e) {
      Handler.writeLog("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadReference", sid.toUpperCase()), e);
      throw new SinkerException(4, Messages.getMessage("CanNotLoadReference", sid.toUpperCase()), e);
    }
    return cs;
  }

  /**
   * The entry id is the external id, except for account aliases and the recipient, beneficiary and
   * goods lists, which use the database key; a null external id also falls back to the key.
   */
  private ConfigEntry toContent(SortableObjectSet result, int i, String sid) {
    Object object = result.getObject(i);
    String id;
    DefaultContent dc;
    if ( object instanceof Reference ) {
      if ( sid.startsWith("account_alias") || sid.indexOf("recipient") != -1 || sid.indexOf("beneficiar") != -1 || sid.indexOf("goods") != -1) {
        id = result.getKey(i).toString();
      } else {
        id = ((Reference)object).getExternalId();
      }
      DocumentData data = ((Reference)object).toDocumentContent();
      dc = data.toContent();
      dc.set("perms", ((Reference)object).getPermissions());

      // the content is keyed by field ids
      String lan = dc.getValue(data.getIdByName("LAN"));
      String status = dc.getValue(data.getIdByName("STATUS"));

      // If the content has no LAN or STATUS value, the status is left unchanged.
      if (lan != null && status != null) {
        String extId = ((Reference)object).getExternalId();

        // A record whose LAN differs from its stored version, or that has no external id, is
        // marked as pending: for example LAN "2", version 3 and status "1" become status "101".
        if ((!lan.equals(Integer.toString(((Reference)object).getVersion())) || extId == null) && !STATUS_DONE.equals(status)) {
          if (status.equals(STATUS_FROM_1)) {
            dc.set(data.getIdByName("STATUS"), STATUS_TO_1);
          } else if (status.equals(STATUS_FROM_3)) {
            dc.set(data.getIdByName("STATUS"), STATUS_TO_3);
          }
        }
      } 
    } else {
      // Any result that is not a Reference is read as a CommonRef.
      id = ((CommonRef)object).getExternalId();
      dc = ((CommonRef)object).toDefaultContentWithNames();
    }

    if (id == null) {
      id = result.getKey(i).toString();
    }

    return new ConfigEntry(id, dc);
  }

  /**
   * With no params the query has no condition at all; otherwise it always restricts rows to the
   * given reference name.
   */
  private ObjectQuery buildQuery(Class className, String s, Properties params) throws DocSyncException, SinkerException {
    if (params == null) {
      return new ObjectQuery(className, null);
    }

    String values = params.getProperty("VALUES");
    String query = params.getProperty("QUERY");
    Object[] value = null;
    Vector vData = DocumentTypes.getFieldTypes(s);

    // VALUES "3=abc;5=12" yields name=="s" && (content.3=={0}) && (content.5=={1}), with the
    // values bound as parameters 0 and 1.
    StringBuffer sb = new StringBuffer("name==\"" + s + "\"");
    if (values != null && values.length() > 0) {
      StringTokenizer exprTok = new StringTokenizer(values, ";");
      value = new Object[exprTok.countTokens()];

      int k = 0;
      while (exprTok.hasMoreTokens()) {
        sb.append(" && ");
        StringTokenizer parentTok = new StringTokenizer(exprTok.nextToken(), "=");
        String s1 = parentTok.nextToken();
        String s2 = parentTok.nextToken();

        sb.append("(content.").append(s1).append("=={").append(k).append("})");

        // The field number indexes the type's field list: DATE values are parsed as dd.MM.yyyy,
        // STRING values are kept as text, and any other type is parsed as a Long.
        String fType = vData.elementAt(Integer.parseInt(s1)).toString();

        if (fType.equals("DATE")) {
          DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
          try {
            value[k] = df.parse(s2);
          } catch (ParseException e) {
            throw new SinkerException(4, "Ошибка разбора строки:"+s2, e);
          }
        } else if (fType.equals("STRING")) {
          value[k] = s2;
        } else {
          value[k] = new Long(s2);
        }
        k++;
      }
    }

    if (query != null && query.length() != 0) {
      ExpressionBuilder builder = new ExpressionBuilder(s, query, "content");
      // The caller's QUERY expression is AND-ed after the VALUES conditions.
      sb.append(" && ").append(builder.build());
    }

    Handler.writeLog("[ReferenceContentsLoader] : query:\n" + sb);

    ObjectQuery oq = new ObjectQuery(className, sb.toString());
    if (value != null) {
      for (int i=0; i<value.length; i++) {
        oq.setParameter(i, value[i]);
      }
    }
    return oq;
  }
}
