package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.GzipStreamConsumer;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.io.OutputStream;

/**
 * Streams an update through a GzipStreamConsumer built from the request's output stream, consumer name
 * and encoding; always returns null because the reply goes to that stream.
 */
public class UpdateDownloader2 implements DataLoader
{ 
  @Override
  public boolean isReusable()
  {
    return false;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException
  {
    SynchronizeCommand.importProfile();
    SynchronizeCommand.checkRequiredParams(request.params, new String[] {"os", "Encoding", "CONSUMERNAME"});
    GzipStreamConsumer writer = new GzipStreamConsumer((OutputStream) request.params.get("os"),
                                               request.params.getProperty("CONSUMERNAME"),
                                               request.params.getProperty("Encoding"));
    try
    {
      // A client database is mounted only when a CID is supplied; any failure here is logged and
      // rethrown as SinkerException code 4.
      if (request.params.getProperty("CID") != null)
        SynchronizeCommand.mountClientDatabase(request.params);
    }
    catch (Exception e)
    {
      Handler.writeLog("[CheckForUpdate] : " + Messages.getMessage("SyncError"), e);
      throw new SinkerException(4, Messages.getMessage("SyncError"), e);
    }

    try
    {
      Object result = Synchronizer.checkForUpdate(writer);
      // Only a non-null, non-Throwable result is sent, as a DOWNLOADUPDATE message; the cast
      // assumes such a result is a String.
      if (result != null && (result instanceof Throwable) == false)
        writer.onResult(ActionRecord.createMessage("DOWNLOADUPDATE", (String) result));
    }
    finally
    {
      // The writer is stopped even when checkForUpdate throws.
      writer.closeStream();
    }

    return null;
  }
}
