/*
 * Uploads external-account statement files for import. The files named by the request are zipped
 * and sent through SyncImportExtOpers with DOC_TYPE and IMPORT-FORMAT properties. The JSON reply
 * is parsed into one ImportExtOpersResponseItem per entry of IMPORT_RESULT_LIST. The finally block
 * deletes the temporary zip whether the call succeeds or fails.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import java.io.IOException;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncImportExtOpers;
import com.melrinia.sinker.transport.ServerResponse;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class ImportExtOpersHelper {

  private static final String IMPORT_RESULT_LIST = "IMPORT_RESULT_LIST";

  private final ImportExtOpersRequest request;

  public ImportExtOpersHelper(final ImportExtOpersRequest data) {
    this.request = data;
  }

  @SuppressWarnings("unchecked")
  public List<ImportExtOpersResponseItem> importExtOpers() throws SinkerException {
    File zipFile = null;
    try {
      SyncImportExtOpers syncExecutor = new SyncImportExtOpers();
      zipFile = syncExecutor.createZipFile(request.getFilesInfo());
      ServerResponse response = syncExecutor.sendFileToServer(makeServerRequestProperties(request), zipFile);
      Object data = response.getData();

      // The transport reports failure as a Throwable in the data. The SinkerException thrown here
      // is itself caught below and rewrapped with the generic import message, keeping it as the
      // cause.
      if (data instanceof Throwable) {
        throw new SinkerException(4, ((Throwable) data).getMessage());
      }

      return parseResult((String) data);

    } catch (Throwable e) {
      throw new SinkerException(4, "Ошибка при импорте выписок по внешним счетам", e);

    } finally {
      if (zipFile != null) {
        zipFile.delete();
      }
    }
  }

  private Properties makeServerRequestProperties(final ImportExtOpersRequest request) {
    Properties props = new Properties();
    // setProperty stores into a Hashtable, so a null docType or importFormat throws
    // NullPointerException. The catch in importExtOpers turns that into the generic import error.
    props.setProperty("DOC_TYPE", request.getDocType());
    props.setProperty("IMPORT-FORMAT", request.getImportFormat());
    props.setProperty("Content-type", "text");
    return props;
  }

  @SuppressWarnings("unchecked")
  private List<ImportExtOpersResponseItem> parseResult(final String dataString) throws IOException {
    // The reply must be a JSON object whose IMPORT_RESULT_LIST is an array of objects. If the key
    // is absent, the cast yields null and stream() throws.
    Map<String, Object> dataMap = OfflineUtils.parseObject(dataString, Map.class);
    return ((List<Map<String, Object>>) dataMap.get(IMPORT_RESULT_LIST)).stream()
                                                                        .map(ImportExtOpersResponseItem::new)
                                                                        .collect(Collectors.toList());
  }
}
