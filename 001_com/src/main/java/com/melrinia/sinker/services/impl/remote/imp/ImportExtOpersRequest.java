/*
 * Immutable input for ImportExtOpersHelper. The document type and import format are sent as
 * request properties, and the files info is zipped and uploaded.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import com.melrinia.pc_banking.engine.ImportFilesUploader;

public class ImportExtOpersRequest {

  private final String docType;
  private final String importFormat;
  /**
   * Passed unchanged to SyncImportExtOpers.createZipFile.
   */
  private final ImportFilesUploader.FilesInfo filesInfo;

  public ImportExtOpersRequest(final String docType, final String importFormat, final ImportFilesUploader.FilesInfo filesInfo) {
    this.docType = docType;
    this.importFormat = importFormat;
    this.filesInfo = filesInfo;
  }

  public String getDocType() {
    return docType;
  }

  public String getImportFormat() {
    return importFormat;
  }

  public ImportFilesUploader.FilesInfo getFilesInfo() {
    return filesInfo;
  }
}
