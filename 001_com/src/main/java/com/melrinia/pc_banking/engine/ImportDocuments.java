/*
 * Runs one step of a document import whose ImportFlow lives in the user session, as directed by
 * the IMPORT_COMMAND request parameter. On each call the handler moves the flow to its next
 * ImportSession and configures that session from the request parameters if it is new. It then
 * checks that a document type and an import file are present. For process_import it runs an
 * OfflineImportEngine built from two DAOs passed in the request and reports the result plus
 * FILE_COMPLETE and DONE flags. For stop_import it stops the engine and removes the flow. An
 * ImportException is reported as a failed file, while any other failure removes the flow and its
 * temp folder.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.imp.core.ImportEngine;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.OfflineImportEngine;
import com.melrinia.sinker.imp.document.DocumentImportResultProcessor;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Провести процесс импорта для документов.
 */
class ImportDocuments implements RequestHandler {

  private static final String IMPORT_COMMAND_KEY = "IMPORT_COMMAND";
  private static final String DOC_TYPE_KEY = "DOC_TYPE";
  private static final String SAVE_AS_DRAFT_KEY = "SAVE_AS_DRAFT";
  private static final String FORMAT_1C_METHOD = "1C_METHOD";
  private static final String PROCESS_COMMAND_VALUE = "process_import";
  private static final String STOP_COMMAND_VALUE = "stop_import";

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public Response invoke(final Request request) throws SinkerException {
    try {
      Handler.writeLog("Импорт документов. Начало.");
      RequestParam param = request.param;

      String importCommand = param.getProperty(IMPORT_COMMAND_KEY);
      // A missing command is caught by the outer catch, so even this removes the flow before the
      // generic error is thrown.
      if (StringUtils.isEmpty(importCommand)) {
        throw new SinkerException(4,
            "Отсутствует команда импорта");
      }

      // This runs before the command is checked, so stop_import also advances the flow and must
      // pass checkImportSession.
      ImportFlow importFlow = prepareImportFlow(param);
      ImportSession importSession = importFlow.getCurrentImportSession();
      ImportFileItem importFileItem = importSession.getImportFileItem();

      // The engine is built from DAOs passed in the request parameters under "$ibank_dao" and
      // "$client_dao".
      ImportEngine importEngine = new OfflineImportEngine((IJeevesDao) param.get("$ibank_dao"),
          (IJeevesDao) param.get("$client_dao"));
      // The result processor is bound to this request's session, so results go to the session the
      // flow just handed out.
      importEngine.setDocumentImportResultProcessor(new DocumentImportResultProcessor(importSession));

      Map<String, Object> data = new HashMap<>();

      try {
        switch (importCommand) {
          case PROCESS_COMMAND_VALUE:
            data.put("PROCESS_ID", importSession.getSessionId());
            ImportResult result = importEngine.startImport(importSession);
            data.put("IMPORT_RESULT", result);
            data.put("IMPORT_FORMAT", importSession.getImportFormat().toString());
            // While the file or the flow is not finished, the flow stays in the session so a later
            // request can carry on.
            data.put("FILE_COMPLETE", importSession.isDone());
            if (importFlow.isImportComplete()) {
              data.put("DONE", true);
              terminateImportFlow();
            }
            break;

          // A cancelled import is reported as an error result for the current file, and both
          // FILE_COMPLETE and DONE are set.
          case STOP_COMMAND_VALUE:
            String message = "Отменено пользователем";
            ImportResult stopResult = new ImportResult(importFileItem.getOriginalFileName(),
                ImportResultState.ERROR, message);
            data.put("IMPORT_RESULT", stopResult);
            data.put("FILE_COMPLETE", true);
            data.put("DONE", true);
            // The engine is stopped before terminateImportFlow deletes the temp folder that holds
            // the import files.
            importEngine.stopImport(importSession);
            terminateImportFlow();
            break;

          default:
            throw new SinkerException(4,
                "Неподдерживаемый тип команды: " + importCommand);
        }
      } catch (ImportException e) {
        // An ImportException counts as a failure of the current file only: it is not rethrown, and
        // the session is marked done so the flow can move past it.
        ImportResult errorResult = new ImportResult(importFileItem.getOriginalFileName(),
            ImportResultState.ERROR, e.getLocalizedMessage());
        data.put("IMPORT_RESULT", errorResult);

        // The error file name is copied into the user session because the flow is removed on
        // termination, and terminateImportFlow reads it from there to keep that file.
        String errorFileName = (String) importSession.getAttribute("ERROR_FILE_NAME");
        if (errorFileName != null) {
          Handler.setSessionAttribute("ERROR_FILE_NAME", errorFileName);
          data.put("EXIST_ERROR_FILE", true);
        }

        importSession.setDone(true);
        data.put("FILE_COMPLETE", true);

        if (importFlow.isImportComplete()) {
          data.put("DONE", true);
          terminateImportFlow();
        }

      } catch (ImportCoreException e) {
        // Wrapping the core error here still sends it through the outer catch, which removes the
        // flow.
        throw new SinkerException(
            4, "Внутренняя ошибка импорта", e);
      }

      Handler.writeLog("Импорт документов. Конец.");
      return new Response(request.uid, data, "object");
    } catch (Exception e) {
      // Every exception here, including SinkerExceptions from the checks and the unknown-command
      // branch, removes the flow and is rethrown as one generic error.
      terminateImportFlow();
      throw new SinkerException(
          4, "Внутренняя ошибка импорта", e);
    }
  }

  /**
   * Подготовить процесс импорта к работе.
   *
   * @param param - параметры запроса
   * @return - импорт инициализирован и готов к работе
   */
  private ImportFlow prepareImportFlow(final RequestParam param) throws SinkerException {
    ImportFlow importFlow = (ImportFlow) Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);
    if (importFlow == null) {
      throw new ImportCoreException("Не найден текущий процесс импорта");
    }

    // Each call hands out the next session, so the flow's position moves forward once per request.
    ImportSession importSession = importFlow.nextImportSession();
    // Configuration happens only on a session's first use, so parameters sent with later requests
    // for the same session have no effect on it.
    if (importSession.isNew()) {
      configureImportSession(importSession, param);
    }
    checkImportSession(importSession);

    return importFlow;
  }

  /**
   * Завершить импорт и очистить сессию.
   */
  private void terminateImportFlow() {
    Handler.writeLog("Импорт документов. Завершение процесса импорта и очистка сессии.");
    ImportFlow importFlow = (ImportFlow) Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);
    if (importFlow != null) {
      String errorFileName = (String) Handler.getSessionAttribute("ERROR_FILE_NAME");
      // The temp folder is deleted except for the error file named in the user session, when there
      // is one.
      ImportUtils.deleteTempFolder(new File(importFlow.getTempFolder()),
          errorFileName == null ? Collections.emptyList() : Collections.singletonList(errorFileName));
      Handler.removeSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY);
    }
  }

  /**
   * Сконфигурировать сессию импорта.
   *
   * @param importSession - сессия импорта
   * @param param - параметры проведения импорта
   */
  private void configureImportSession(final ImportSession importSession, final RequestParam param) {
    importSession.setLocale(new Locale("ru_RU"));
    importSession.setFetchSize(20);

    String saveAsDraft = param.getProperty(SAVE_AS_DRAFT_KEY);
    // If the parameter is absent or is anything other than "true" (in any case), drafts are turned
    // off.
    importSession.setSaveAsDraft(Boolean.parseBoolean(saveAsDraft));

    String command = param.getProperty(IMPORT_COMMAND_KEY);
    if (PROCESS_COMMAND_VALUE.equals(command)) {
      String docType = param.getProperty(DOC_TYPE_KEY);
      String format1CMethod = param.getProperty(FORMAT_1C_METHOD);
      // The 1C method applies only to payment and payment-request documents: "SYNCH" in any case
      // turns synchronisation on, any other non-empty value turns it off, and an empty value
      // leaves it unchanged.
      if (!StringUtils.isEmpty(format1CMethod)
          && ("doc/payment".equals(docType) || "doc/payment_request".equals(docType))) {
        importSession.setSynchronizeDocuments("SYNCH".equalsIgnoreCase(format1CMethod));
      }

      if (!StringUtils.isEmpty(docType)) {
        // Both the document type and the client document type come from the same parameter, and
        // checkImportSession later requires the client one.
        importSession.setDocType(docType);
        importSession.setClientDocType(docType);
      }

      // The CSV and DBF options are added as session attributes only when they are non-empty;
      // otherwise the attributes are not set.
      String separator = param.getProperty("CSV_SEPARATOR");
      if (!StringUtils.isEmpty(separator)) {
        importSession.addAttribute("CSV_SEPARATOR", separator);
      }
      
      String dbfDataEncoding = param.getProperty("DBF_DATA_ENCODING");
      if (!StringUtils.isEmpty(dbfDataEncoding)) {
        importSession.addAttribute("DBF_DATA_ENCODING", dbfDataEncoding);
      }
      
      String dateFormatter = param.getProperty("DBF_DATE_FORMATTER");
      if (!StringUtils.isEmpty(dateFormatter)) {
        importSession.addAttribute("DBF_DATE_FORMATTER", dateFormatter);
      }
    }
  }

  /**
   * Проверить сессию импорта.
   *
   * @param importSession - сессия импорта
   */
  private void checkImportSession(final ImportSession importSession) throws SinkerException {
    // A new session configured by stop_import, or by process_import without DOC_TYPE, gets no
    // client document type and fails here.
    if (StringUtils.isEmpty(importSession.getClientDocType())) {
      throw new SinkerException(4,
          "Отсутствует тип импортируемых документов");
    }
    ImportFileItem importFileItem = importSession.getImportFileItem();
    File importFile = importFileItem != null ? importFileItem.getImportFile() : null;
    // Both a missing item and a file that no longer exists on disk are rejected the same way.
    if (importFile == null || !importFile.exists()) {
      throw new SinkerException(4,
          "Отсутствует файл импорта");
    }
  }
}
