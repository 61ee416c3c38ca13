/*
 * Serves a stored attachment as raw bytes. handle checks the DOC_TYPE and ID parameters, then
 * takes the client id and client document storage from the same parameter set. buildAttachBytes
 * opens a per-client connection, writes the attachment into memory and returns the whole byte
 * array as an "object" response. Any failure inside buildAttachBytes is logged and rethrown as a
 * SinkerException, and the connection is closed on both paths.
 */
package com.melrinia.sinker;

import com.melrinia.support.DbConnection;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.support.SessionFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Properties;

class AttachLoader implements RequestHandler
{
  @Override
  public boolean isSafeToRetry() { return true; }
  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
    Properties params = context.params;
    String docType = params.getProperty("DOC_TYPE");
    // DOC_TYPE is only checked for presence; its value is not used afterwards.
    if(docType == null || docType.length() == 0)
      throw new SinkerException(4, IconFactory.getMessage("AttachDocTypeNotFound"));

    Long attachKey;
    try
    {
      // A missing ID gives null here, and the Long(String) constructor throws
      // NumberFormatException for null as well as for text like "12a", so both cases end in the
      // AttachBadID error.
      attachKey = new Long(params.getProperty("ID"));
    }
    catch(NumberFormatException e) {
      throw new SinkerException(4, IconFactory.getMessage("AttachBadID", params.getProperty("ID")));
    }

    DocStorage clientDb = (DocStorage)params.get("$client_db");
    Object clientIdBigInteger = params.get("CLIENTID");
    
    // CLIENTID wins when both ids are present, and SUBCLIENTID is the fallback. The value is
    // parsed through its string form.
    if(clientIdBigInteger == null)
    	clientIdBigInteger = params.get("SUBCLIENTID");
    BigInteger bi_clientId = new BigInteger(clientIdBigInteger.toString());
    
    return new Response(context.requestId, buildAttachBytes(attachKey, bi_clientId, clientDb), "object");
  }
  private byte[] buildAttachBytes(Long attachId, BigInteger clientId, DocStorage db) throws SinkerException
  {
    DbConnection conn = null;
    try
    {
      // The null check in finally is needed because openConnection can throw before conn is
      // assigned.
      conn = SessionFactory.getInstance().openConnection(clientId, db);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The whole attachment is held in memory before the response is built.
      conn.writeAttach(attachId, stream);
      return stream.toByteArray();
    }
    catch(Exception e)
    {
      // Catching Exception maps every error from opening or writing, runtime ones included, to
      // CanNotGetAttach, and the cause is kept.
      Handler.writeLog("AttachLoader: " + IconFactory.getMessage("CanNotGetAttach"), e);
      throw new SinkerException(4, IconFactory.getMessage("CanNotGetAttach"), e);
    }
    finally { if(conn != null) conn.close(); }
  }
}
