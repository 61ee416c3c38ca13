/*
 * Loads one reference item named by the TID parameter and returns it as a DefaultContent.
 * loadReference picks the client database when TID starts with "2" and the main database
 * otherwise. It then takes the type between the first and last dots and checks it with
 * ReferenceTypeChecker. findReferenceByExternalId queries Reference records whose name is that
 * type and whose externalId is the text after the last dot.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Reference;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.ReferenceTypeChecker;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;

public class ReferenceItemLoader implements RequestHandler
{
  @Override
  public boolean isSafeToRetry() { return true; }
  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
    String tid = context.params.getProperty("TID");
    if(tid == null) throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "TID"));
    // Null data is let through, and the cast then yields null. Any other data that is not a
    // DefaultContent is rejected. loadReference does not use the dc it receives.
    if(context.data != null && !(context.data instanceof DefaultContent))
      throw new SinkerException(4, IconFactory.getMessage("DataNotFound"));
    DefaultContent dc = loadReference(tid, (DefaultContent)context.data);
    return new Response(context.requestId, dc, "object");
  }

  protected DefaultContent loadReference(String tid, DefaultContent dc) throws SinkerException
  {
    DocStorage db;
    if(tid.startsWith("2"))
      db = Handler.getClientDatabase();
    else
      db = Handler.getMainDatabase();
    int f = tid.indexOf('.');
    int l = tid.lastIndexOf('.');
    // At least two dots are required. Example: "2.account.17" gives f=1 and l=9, so sid is
    // "account", the external id is "17" and the client database is used. "x.17" has f equal to l
    // and is rejected. With "1.a.b.c", sid becomes "a.b".
    if(f == -1 || l == f) throw new SinkerException(4, IconFactory.getMessage("UnknownRefernceType", tid));
    String sid = tid.substring(f + 1, l);
    if(ReferenceTypeChecker.isKnownType(sid))
      return findReferenceByExternalId(db, sid, tid.substring(l + 1));
    else throw new SinkerException(4, IconFactory.getMessage("UnknownRefernceType", tid));
  }
  protected DefaultContent findReferenceByExternalId(DocStorage db, String sid, String eid) throws SinkerException
  {
    try
    {
      DocQuery docquery = new DocQuery(Reference.class, "externalId=={0} && name=={1}");
      docquery.setParam(0, eid);
      docquery.setParam(1, sid);
      SortableObjectSet result = db.query(docquery);
      if(result.size() == 0)
        throw new SinkerException(4, IconFactory.getMessage("ReferenceItemNotFound", eid));
      // When several records match, only the first is returned.
      Reference ref = (Reference)result.get(0);
      return ref.toDefaultContent();
    }
    catch(ProcessingException e)
    {
      // A storage error is reported with the same ReferenceItemNotFound message as an empty
      // result, with the cause attached.
      Handler.writeLog("ReferenceItemLoader: " + IconFactory.getMessage("ReferenceItemNotFound", eid), e);
      throw new SinkerException(4, IconFactory.getMessage("ReferenceItemNotFound", eid), e);
    }
  }
}
