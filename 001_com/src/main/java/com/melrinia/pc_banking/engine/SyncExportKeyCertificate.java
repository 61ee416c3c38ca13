package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.web.protocol.Content;

import java.util.Properties;

/**
 * Asks the bank's server for the printed form of a key certificate; the page's fields (name,
 * organizationId, test key identificator, message and signature...) are sent as they are.
 */
public class SyncExportKeyCertificate implements ServerRequestHandler {
  // Server request ID: the local ID SYNC_EXPORT_KEY_CERTIFICATE without its SYNC_ prefix, as SYNC_REG_KEY -> REG_KEY.
  private static final String SERVER_REQUEST_ID = "EXPORT_KEY_CERTIFICATE";

  public ServerResponse invoke(ServerRequest _request) throws SinkerException {
    try {
      // The payload is round-tripped through JSON so its fields land in a Content of the same names.
      Content content = OfflineUtils.parseObject(OfflineUtils.formatToJson(_request.data), Content.class);
      ServerResponse response = sendServerRequest(content);
      Object data = response.getData();
      if (data instanceof Throwable) {
        return new ServerResponse(_request.uid, ((Throwable) data).getMessage(), "error");
      }
      return new ServerResponse(_request.uid, data, "object");
    } catch (SinkerException e) {
      throw e;
    } catch (Exception ex) {
      Handler.writeLog("SyncExportKeyCertificate: Ошибка при экспорте сертификата ключа", ex);
      throw new SinkerException(4, "Ошибка при экспорте сертификата ключа");
    }
  }

  public ServerResponse sendServerRequest(Content _content) throws SinkerException {
    ServerRequest request = new ServerRequest(SERVER_REQUEST_ID, new Properties(), _content);
    return TransportSystem.doRequest(request);
  }
}
