/*
 * Streams server updates through a GzipStreamConsumer to the output stream given in the request,
 * then tears the session down. The finally block clears the crypto session, closes the stream and
 * hangs up the dial-up connection, even when the update worker throws. Only after a successful run
 * is the session reset and null returned.
 */
package com.melrinia.sinker;

import com.melrinia.util.IbtpSession;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.GzipStreamConsumer;
import com.melrinia.harver.core.DialUP;
import com.melrinia.security.CryptoHelper;

import java.io.OutputStream;

public class UpdateDownloader implements DataLoader
{
    /**
     * Загрузчик не может использоваться повторно
     * @return всегда false
     */
    @Override
    public boolean isReusable()
    {
        return false;
    }

    /**
     * Выкачать обновления с сервера.
     */
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException
    {
        // os, Encoding and CONSUMERNAME must all be present before the stream is wrapped.
        SynchronizeCommand.checkRequiredParams(request.params, new String[]{"os", "Encoding", "CONSUMERNAME"});

        GzipStreamConsumer pw = new GzipStreamConsumer((OutputStream) request.params.get("os"),
                request.params.getProperty("CONSUMERNAME"),
                request.params.getProperty("Encoding"));
        try
        {
            Synchronizer.runUpdateWorker(pw);
        }
        finally
        {
            // сбрасываем данные о сессии шифрования
            CryptoHelper.clear();
            pw.closeStream();
            try
            {
                DialUP.getInstance().hangUpConnection();
            }
            catch (UnsatisfiedLinkError e)
            {
                // A missing native library is rethrown only on Windows; elsewhere the error is
                // swallowed and teardown continues.
                String os_name = System.getProperty("os.name");
                if (os_name != null && os_name.indexOf("Windows") != -1)
                {
                    e.printStackTrace();
                    throw e;
                }
            }
            catch (Exception ex)
            {
                // Other hang-up failures are only logged, so they cannot replace an exception
                // thrown by the update worker.
                Handler.writeLog("[DownloadUpdate] : ", ex);
            }
        }
        IbtpSession.getInstance().resetSession();
        return null;
    }
}
