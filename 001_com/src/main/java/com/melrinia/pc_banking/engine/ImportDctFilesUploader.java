/*
 * Registers uploaded import dictionaries with the import flow stored in the user session, so the
 * flow must already exist there when this runs. The handler reads the file list from the request
 * XML and checks how many files there are and how large each is. It copies each existing file into
 * the flow's temp folder and reads its header to learn its Content-Type and import format. The
 * recognised files are put into one ImportDictionary keyed by Content-Type and stored in the
 * flow's dictionary map. Any failure after the session check removes the whole flow and its temp
 * folder.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.imp.core.converter.dictionary.DictionaryParser;
import com.melrinia.imp.core.io.LineIterator;
import com.melrinia.imp.core.objects.ImportDictionary;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Загрузка файлов словарей для импорта.
 */
class ImportDctFilesUploader implements RequestHandler {

  /**
   * A request may name at most 50 dictionary files, and validateEntriesSize gets a per-file limit
   * of 1024 * 1024 = 1048576 bytes.
   */
  private static final int MAX_FILES_COUNT = 50;
  private static final long DCT_MAX_FILE_SIZE = 1024 * 1024;
  /**
   * Размер блока для чтения заголовков словарей.
   */
  private static final int READ_HEADER_BYTE_COUNT_LIMIT = 1024;

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public Response invoke(final Request request) throws SinkerException {
    Handler.writeLog("Загрузка словарей для импорта. Начало.");

    // This check sits outside the try below, so a missing flow ends the request without the
    // cleanup in terminateImportFlow.
    Object object = Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);
    if (!(object instanceof ImportFlow)) {
      throw new SinkerException(4,
          "Загрузка словарей для импорта. Не существует процесса импорта для которого "
              + "осуществляется загрузка словарей.");
    }

    String xmlData = (String) request.data;
    try {
      ImportFilesUploader.FilesInfo filesInfo = ImportFilesUploader.parseFilesInfo(xmlData);
      // The count and size checks run before anything is copied, so a rejected request leaves no
      // files in the temp folder.
      if (filesInfo.fileNames.size() > MAX_FILES_COUNT) {
          throw new SinkerException(
                  4,
                  "Превышено максимальное количество файлов словарей. Допустимое количество: " + MAX_FILES_COUNT);
      }
      ImportFilesUploader.validateEntriesSize(filesInfo.path, filesInfo.fileNames, DCT_MAX_FILE_SIZE,
              "Превышен максимальный размер загружаемых файлов словарей. Допустимый размер: {0}");
      ImportFlow importFlow = (ImportFlow) object;
      int dictionariesCount = 0;
      File tempFolder = new File(importFlow.getTempFolder());

      Map<String, ImportFileItem> items = new HashMap<>();
      ImportFormat importFormat = ImportFormat.UNKNOWN;
      File sourceFile;
      File destinationFile;
      for (String fileName : filesInfo.fileNames) {
        sourceFile = new File(filesInfo.path, fileName);

        // Names that do not exist under the upload path are skipped without an error and are not
        // counted.
        if (sourceFile.exists()) {
          // Each file gets a new uniquely named copy in the flow's temp folder, and the header is
          // parsed from that copy rather than from the upload path.
          destinationFile = File.createTempFile("import", null, tempFolder);

          Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

          DictionaryParser dictionaryParser = new DictionaryParser(fileName);
          // Only the first 1024 bytes are read, which is enough for the header, and
          // try-with-resources closes the iterator before the next file is opened.
          try (LineIterator iterator = new LineIterator(destinationFile, ImportUtils.DEFAULT_ENCODING, READ_HEADER_BYTE_COUNT_LIMIT)) {
            Map<String, String> headers = dictionaryParser.parseHeader(iterator, false);

            String contentType = headers.get("Content-Type");
            ImportFormat format = ImportFormat.getByString(headers.get("Import-Format"));

            // A file missing either header value is copied but not registered. Items are keyed by
            // Content-Type, so a later file with the same Content-Type replaces the earlier item
            // but still raises the count.
            if (contentType != null && format != ImportFormat.UNKNOWN) {
              // The first recognised format is kept for the whole batch, and items from later
              // files are stored under it.
              if (importFormat == ImportFormat.UNKNOWN) {
                importFormat = format;
              }
              items.put(contentType, new ImportFileItem(fileName, destinationFile));
              ++dictionariesCount;
            }
          }
        }
      }
      // If no file was recognised, the flow's map is left as it was; otherwise this format's entry
      // is replaced by a dictionary built from this batch alone.
      if (importFormat != ImportFormat.UNKNOWN) {
        Map<ImportFormat, ImportDictionary> dictionaryMap = importFlow.getDctImportDictionaryMap();
        dictionaryMap.put(importFormat, new ImportDictionary(items));
        importFlow.setDctImportDictionaryMap(dictionaryMap);
      }
      Handler.writeLog("Загрузка словарей для импорта. [количество_загруженных_файлов="
          + filesInfo.fileNames.size() + ", количество_словарей=" + dictionariesCount + "]");

      Handler.writeLog("Загрузка словарей для импорта. Конец.");
      return new Response(request.uid, null, "object");
    } catch (Exception e) {
      Handler.writeLog("Ошибка при загрузке словарей для импорта", e);
      terminateImportFlow();
      throw new SinkerException(4,
              "Внутренняя ошибка загрузки словарей для импорта");
    }
  }

  /**
   * Deletes the whole temp folder, including copies made by earlier requests, and removes the
   * flow, so the import has to be started again.
   */
  private void terminateImportFlow() {
    ImportFlow importFlow = (ImportFlow) Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);

    if (importFlow != null) {
      ImportUtils.deleteTempFolder(new File(importFlow.getTempFolder()));
      Handler.removeSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);
    }
  }
}
