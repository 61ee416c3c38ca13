/*
 * Returns the decompressed content of a StructPay template chosen by the NAME parameter and the
 * current locale from IconFactory. handle checks NAME and reads the client storage from the
 * parameters. readStructPayContent requires exactly one matching record, gunzips its content into
 * memory in chunks of up to 8 KB and returns the bytes as an "entity" response. Storage errors
 * become StructPayNotFound.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.StructPay;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class StructPayLoader implements RequestHandler
{  
  @Override
  public boolean isSafeToRetry() { return true; }
  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
    Properties params = context.params;
    DocStorage db = (DocStorage)params.get("$client_db");
    
    String name = params.getProperty("NAME");
    // NAME is logged before the null check, so a missing name is logged as null.
    Handler.writeLog("[StructPayLoader] : param.getProperty(\"NAME\") = " + params.getProperty("NAME"));
    if(name == null) throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "ID"));
    return new Response(context.requestId, readStructPayContent(db, name), "entity");
  }

  private byte[] readStructPayContent(DocStorage db, String name) throws SinkerException
  {
    try
    {
      DocQuery docquery = new DocQuery(StructPay.class, "structPayName=={0} && locale=={1}");
      docquery.setParam(0, name);
      docquery.setParam(1, IconFactory.getLocale());
      SortableObjectSet result = db.query(docquery);
      Handler.writeLog("[StructPayLoader] : StructPay count = " + result.size());
      // Zero or several matches both count as not found. Two records with the same name and locale
      // fail the request rather than one of them being picked.
      if(result.size() != 1)
      {
        Handler.writeLog("StructPayLoader: " + IconFactory.getMessage("StructPayNotFound"));
        throw new SinkerException(4, IconFactory.getMessage("StructPayNotFound"));
      }
      StructPay pattern = (StructPay)result.get(0);
      // The buffer is used both as the read chunk and as the initial capacity of the output
      // stream, which grows as needed.
      byte[] buffer = new byte[8*1024];
      ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length);
      try
      {
        GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(pattern.content));
        int c;
        // read returns -1 only at the end of the stream, so a zero-length read keeps the loop
        // going. Example: a 20 KB result arrives in reads of at most 8192 bytes, such as 8192,
        // 8192 and 4096.
        while((c = stream.read(buffer)) >= 0)
          os.write(buffer, 0, c);
        stream.close();
      }
      catch(IOException e) { throw new SinkerException(4, "", e); }
      return os.toByteArray();
    }
    catch(ProcessingException e)
    {
      Handler.writeLog("StructPayLoader: " + IconFactory.getMessage("StructPayNotFound"), e);
      throw new SinkerException(4, IconFactory.getMessage("StructPayNotFound"), e);
    }
  }
}
