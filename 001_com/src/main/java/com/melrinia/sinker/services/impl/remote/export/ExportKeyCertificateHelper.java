/*
 * Exports a key certificate. The request is serialised to JSON, reparsed as protocol Content and
 * sent by SyncExportKeyCertificate. The server's reply text is written to a gzip file, which is
 * returned wrapped in an HTML ExportResponse.
 */
package com.melrinia.sinker.services.impl.remote.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncExportKeyCertificate;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.web.protocol.Content;

import java.io.IOException;

public class ExportKeyCertificateHelper {

  public ExportResponse exportKeyCertificate(ExportKeyCertificateRequest request) throws SinkerException {
    try {
      // The JSON round trip copies the request's fields into Content by matching names.
      final Content rawContent = OfflineUtils.parseObject(OfflineUtils.formatToJson(request), Content.class);
      SyncExportKeyCertificate exportKeyCertificate = new SyncExportKeyCertificate();
      ServerResponse response = exportKeyCertificate.sendServerRequest(rawContent);

      Object data = response.getData();
      // The transport reports failure by returning a Throwable as data instead of throwing. That
      // Throwable becomes a SinkerException with code 4 and the cause's message.
      if (data instanceof Throwable) {
        throw new SinkerException(4, ((Throwable) data).getMessage());
      } else {
        String filePath = ExportUtils.writeToGzipFile(data.toString());
        return ExportDocumentUtils.makeExportResponse(ExporterType.HTML, filePath, "Сертификат ключа проверки ЭП",false);
      }

    } catch (IOException e) {
      // Only IOException is turned into this generic message. The SinkerException thrown above
      // passes through with its own message.
      throw new SinkerException(4, "Ошибка при экспорте сертификата ключа");
    }
  }
}
