/*
 * Prepares print data for a recall form by loading the document being recalled. The attachment id
 * is read from attribute "A" and used to load the attached document from the client database. That
 * document is converted into a parameter map for its own type, tagged with the type's description,
 * and nested in printData under "recall-data".
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.PrintExportService;
import com.melrinia.ui.EncodedText;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.AttachmentLoader;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class BaseRecallContentPreparer implements IUserDataContentPreparer {

  private static final String CHARSET_NAME = "Cp1251";

  @SuppressWarnings("unchecked")
  public void prepare(PersistentDocument document, Map printData) {
    KeyValueContent rootDocument;
    // The attribute text is encoded as Cp1251 and read back by EncodedText in the same charset, so
    // the bytes and the decoding agree. Try-with-resources closes the stream.
    try (ByteArrayInputStream attachmentIdStream = new ByteArrayInputStream(document.getAttribule("A").getBytes(CHARSET_NAME))) {
      EncodedText attachmentIdReader = new EncodedText(attachmentIdStream, CHARSET_NAME);
      // A missing or non-numeric ID throws NumberFormatException, which this catch does not
      // handle.
      long attachmentId = Long.parseLong(attachmentIdReader.getString("ID"));
      rootDocument = AttachmentLoader.loadAttachmentDocument(attachmentId, SinkerServer.getClientDb());
    } catch (ServiceException | IOException e) {
      throw new RuntimeException("Ошибка при получении вложения отзываемого документа", e);
    }

    String type = rootDocument.getType();
    // The nested map is built for the recalled document's type, not for the recall document
    // itself.
    Map outputData = PrintExportService.buildParameterMap(type, RecordConverter.fromRecord(type, rootDocument));
    outputData.put("DOC_NAME", getDocumentDescription(type));
    printData.put("recall-data", outputData);
  }
  
  /**
   * Returns the "desc" attribute of the entity resource for the type. An unknown type throws
   * RuntimeException instead of printing a blank name.
   */
  private String getDocumentDescription(String documentType) {
    XmlElement entityResource = SinkerServer.getEntityResource(documentType);
    if(entityResource != null) {
      return entityResource.getAttribute("desc");
    } else {
      throw new RuntimeException("Ошибка при получении наименования отзываемого документа с типом: " + documentType);
    }
  }

}
