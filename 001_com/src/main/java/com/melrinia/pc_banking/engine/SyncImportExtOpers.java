/*
 * Handles a request whose string payload holds upload properties and a file description separated
 * by a semicolon. It zips the listed files into a temporary file, sends that zip to the server as
 * an IMPORT_EXT_OPERS request, and wraps the server's reply for the caller. invoke drives this
 * through createZipFile and then sendFileToServer, and deletes the temporary zip whether or not
 * the upload succeeded.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SyncImportExtOpers implements ServerRequestHandler {
  public ServerResponse invoke(ServerRequest _request) throws SinkerException {
    File uploadedData = null;
    try {
      // The first part must be the serialized properties and the second the files description;
      // without a semicolon, reading data[1] throws, and that error is wrapped below.
      String[] data = ((String) _request.data).split(";");

      Properties props = OfflineUtils.parseObject(data[0], Properties.class);
      props.setProperty("Content-type", "text");

      ImportFilesUploader.FilesInfo filesInfo = ImportFilesUploader.parseFilesInfo(data[1]);
      uploadedData = createZipFile(filesInfo);
      ServerResponse response = sendFileToServer(props, uploadedData);
      Object responseData = response.getData();
      // A Throwable in the reply becomes an "error" response that keeps only its message, so the
      // caller receives a server failure as data rather than as an exception.
      if (responseData instanceof Throwable) {
        return new ServerResponse(_request.uid, ((Throwable) responseData).getMessage(), "error");
      } else {
        return new ServerResponse(_request.uid, responseData, "object");
      }
    } catch (Throwable e) {
      // Every failure, including parsing and zipping errors, surfaces as a SinkerException with
      // code 4 and the original cause attached.
      throw new SinkerException(4, "", e);
    } finally {
      if (uploadedData != null)
        uploadedData.delete();
    }
  }

  public ServerResponse sendFileToServer(Properties _props, File _zipedData) throws SinkerException {
    ServerRequest req = new ServerRequest("IMPORT_EXT_OPERS", _props, _zipedData);
    return TransportSystem.doRequest(req);
  }

  public File createZipFile(ImportFilesUploader.FilesInfo _filesInfo) throws Exception {
    List<String> filesList = _filesInfo.fileNames;
    // The limit is 100*1024*1024 = 104857600 bytes, and the long suffix keeps the product in long
    // arithmetic.
    ImportFilesUploader.validateEntriesSize(_filesInfo.path, filesList, 100l*1024*1024, "Превышен максимальный размер загружаемых файлов. Допустимый размер: {0}");
    File zip = AppStore.currentAppStore().getTempFile("import");
    try (ZipOutputStream oos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
      for (String file : filesList) {
        File pFile = new File(_filesInfo.path, file);
        // Each entry is named by the file's path relative to the base directory, and the whole
        // file is read into memory before it is written.
        oos.putNextEntry(new ZipEntry(file));
        byte[] xmlData = Files.readAllBytes(pFile.toPath());
        oos.write(xmlData);
        oos.closeEntry();
      }
      oos.flush();
    } catch (Exception e) {
      // A partly written archive is removed before the exception is rethrown, so no temporary file
      // is left behind.
      zip.delete();
      throw e;
    }
    return zip;
  }

}
