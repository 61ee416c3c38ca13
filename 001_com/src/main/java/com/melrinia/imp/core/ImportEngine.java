/*
 * Runs a file import in batches. On a session's first call it detects the file format and converts
 * the file, with CSV and DBF ending up in iBank2 form, then checks that the whole file holds one
 * compatible content type. It then reads documents from the session's byte offset and passes each
 * one to a document importer and to resultProcessor. Each startImport call handles at most
 * fetchSize documents and stores the offset, counters and attachments in the session, so the next
 * call resumes where this one stopped. Subclasses supply the factories and prepare helper, and
 * resultProcessor must be set before any import.
 */
package com.melrinia.imp.core;

import com.melrinia.imp.core.content.AbstractPrepareHelper;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.converter.IConverterFactory;
import com.melrinia.imp.core.document.IDocumentImportResultProcessor;
import com.melrinia.imp.core.document.IDocumentImporter;
import com.melrinia.imp.core.document.IDocumentImporterFactory;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImportEngine {
    
    /**
     * Only these client document types may use the FREE format; defineImportFormat checks this
     * list.
     */
    private static final List<String> ALLOWED_FREE_IMPORT_DOC_TYPES = Arrays.asList("doc/salary_registry");
    
    /**
     * When the client chose one of these types, isTransactionImport accepts any content type from
     * BUDGET_DOCUMENTS in the file.
     */
    private static List<String> BUDGET_IMPORT_TYPES = Arrays.asList("doc/budget_transactions", "doc/budget_expense_list");
    private static List<String> BUDGET_DOCUMENTS = Arrays.asList("doc/budget_expense_list", "doc/transactions_create", 
            "doc/transactions_delete", "doc/transactions_correct", "doc/transactions_distribute");
    
    /**
     * Content types a file may carry when the client document type is doc/payment, checked by
     * isLinkedWithPayment.
     */
    private static final List<String> PAYMENT_DEP_DOCUMENTS = Arrays.asList("doc/budget_expense_list", "doc/contract2payment");
    
    /**
     * Reference types treated as interchangeable by isAnalogReference; each pair is stored both
     * ways so the lookup works from either side.
     */
    private static final Map<String, String> ANALOG_REFERENCE = new HashMap<String, String>();
    static {
    	ANALOG_REFERENCE.put("ref/recipient", "ref/mrecipient");
    	ANALOG_REFERENCE.put("ref/mrecipient", "ref/recipient");
    	ANALOG_REFERENCE.put("ref/beneficiar", "ref/mbeneficiar");
    	ANALOG_REFERENCE.put("ref/mbeneficiar", "ref/beneficiar");
    }
    
    /**
     * Only the keys are read here: they are content types accepted without a metadata check, and
     * every ImportUtils.REFERENCE_TYPES entry is added alongside the three document types.
     */
    private static final Map<String,String> SPECIFIC_CONTENT_TYPES = initContentTypes();
    
    private static Map<String,String> initContentTypes() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("doc/contract2payment", "data");
        map.put("doc/budget_code_add_order", "data");
        map.put("doc/budget_transactions", "data");
        for (String refTypeName : ImportUtils.REFERENCE_TYPES) {
            map.put(refTypeName, "reference");
        }
        return Collections.unmodifiableMap(map);
    }
    
    protected IDocumentImportResultProcessor resultProcessor;
    
    protected abstract IDocumentImporterFactory getDocumentImporterFactory(ImportSession session);
    
    protected abstract IConverterFactory getConverterFactory();
    
    protected abstract AbstractPrepareHelper getPrepareHelper(ImportSession session);
    
    /**
     * Types listed in SPECIFIC_CONTENT_TYPES pass directly; any other type passes only if the
     * prepare helper finds valid field metadata for it.
     */
    protected boolean isContentTypeSupported(String contentType, AbstractPrepareHelper prepareHelper){
        if(SPECIFIC_CONTENT_TYPES.containsKey(contentType))
            return true;
        
        return prepareHelper.getFieldMetaSource(contentType).isValid();
    }
    
    /**
     * ImportException and ImportCoreException pass through unchanged, while any other exception is
     * wrapped and flagged as unexpected so the finally block removes the file. Most failures
     * inside the read loop never reach here, because startImport0 turns them into a returned
     * result.
     */
    public ImportResult startImport(ImportSession session) {
        boolean unexpectedException = false;
        try {
            return startImport0(session);
        } catch (ImportException ie) {
            throw ie;
        } catch (ImportCoreException ie) {
            throw ie;
        } catch (Exception e) {
            unexpectedException = true;
            throw new ImportCoreException(e);
        } finally {
            // The file is kept on expected import errors unless the session is finished
            if (unexpectedException || session.isDone()) {
                deleteImportFile(session);
            }
        }
    }
    
    /**
     * Abandons the session and removes its file, subject to the same session flag that
     * deleteImportFile checks.
     */
    public void stopImport(ImportSession session) {
        deleteImportFile(session);
    }
    
    public void setDocumentImportResultProcessor(IDocumentImportResultProcessor resultProcessor){
        this.resultProcessor = resultProcessor;
    }
    
    /**
     * Processes one batch. Format detection, conversion and validation run only while the session
     * is new; later calls go straight to reading at the stored offset.
     */
    private ImportResult startImport0(ImportSession session) throws Exception {
        AbstractPrepareHelper prepareHelper = getPrepareHelper(session);
        ImportFileItem importFileItem = session.getImportFileItem();
        ImportFormat importFormat;
        if (session.isNew()) {
            importFormat = defineImportFormat(session, prepareHelper.getClientSource());
            if (ImportFormat.UNKNOWN == importFormat) {
                throw new ImportException("Неизвестный формат файла импорта");
            }
            // An AUTO request takes the detected format, so from here on the detected format must
            // match the session's format.
            if (session.getImportFormat() == ImportFormat.AUTO) {
                session.setImportFormat(importFormat);
            }
            if (importFormat != ImportFormat._1C) {
                session.setSynchronizeDocuments(false);
            }
            // A mismatch is tolerated only for an iBank2 file whose content at the offset is in
            // PAYMENT_DEP_DOCUMENTS while the client type is doc/payment. For example, a request
            // in 1C format for doc/payment with an iBank2 doc/contract2payment file is accepted.
            if (importFormat != session.getImportFormat()) {
                if (importFormat != ImportFormat.IBANK2 || !(isLinkedWithPayment(session.getClientDocType(),
                        ImportUtils.getContentTypeFromBnfFile(importFileItem.getImportFile(), session.getOffset())))) {
                    throw new ImportException("Неверный формат файла импорта");
                }
            }
            // convert reads the file from the session, so the session must be updated before the
            // second CSV/DBF pass; otherwise that pass would read the already deleted source.
            importFileItem = convert(importFormat, session);
            session.setImportFileItem(importFileItem);
            // CSV and DBF are converted once more into the iBank2 format
            if (ImportFormat.CSV == importFormat || ImportFormat.DBF == importFormat) {
                importFileItem = convert(ImportFormat.IBANK2, session);
                session.setImportFileItem(importFileItem);
            }
            // Validation runs on the final iBank2 file, reading it from its start.
            validateFile(session.getClientDocType(), importFileItem.getImportFile(), prepareHelper);
        }
        // On later batches the type read at the offset may be empty, and the type stored in the
        // session is used instead.
        String docType = resolveContentType(session, importFileItem);
        if (!isDocumentImportEnable(docType, session.getImportFormat(), prepareHelper.getClientSource())) {
            throw new ImportException("Импорт в формате '" + session.getImportFormat() + "' недоступен");
        }
        IDocumentImporterFactory docImporterFactory = getDocumentImporterFactory(session);
        IDocumentImporter docImporter = docImporterFactory.createDocumentImporter(session);
        // importSessionBegin runs once, on the first batch; importSessionEnd runs in the finally
        // block below once the session is done.
        if (session.isNew()) {
            docImporter.importSessionBegin();
        }
        // DOCUMENTS_IMPORTED counts documents with a non-ERROR result across all batches of the
        // session.
        Integer documentsImported = (Integer) session.getAttribute("DOCUMENTS_IMPORTED");
        if (documentsImported == null) {
            documentsImported = 0;
        }
        ImportResult importResult = new ImportResult(importFileItem.getOriginalFileName(), ImportResultState.OK);
        // A fetchSize of -1 means no limit. With 0, the loop never runs, hasNextDocument stays
        // false and the session is marked done.
        int fetchSize = session.getFetchSize();
        int importedCount = 0;
        boolean hasNextDocument = false;
        File importFile = importFileItem.getImportFile();
        try (IBankDocumentReader ibankDocReader = new IBankDocumentReader(importFile, docType, session.getOffset())) {
            // The loop stops when the batch is full, when the reader is exhausted or when the next
            // document has another type. If it stops because the batch is full, hasDocument is not
            // called, so hasNextDocument keeps the true value from the previous pass.
            while ((fetchSize == -1 || importedCount < fetchSize) && (hasNextDocument = ibankDocReader.hasDocument()) && docType.equals(ibankDocReader.getDocType())) {
                ImportDocument document = ibankDocReader.nextDocument();
                ImportResult documentImportResult = docImporter.processDocument(document);
                if (documentImportResult.getState() != ImportResultState.ERROR) {
                    ++documentsImported;
                }
                ImportResult resultsRecord = resultProcessor.process(document, documentImportResult);
                // The offset advances after each document, so a later batch resumes after the last
                // document processed, even if the next document fails.
                session.setOffset(ibankDocReader.getReadedBytes());
                ++importedCount;
                importResult.addRecord(resultsRecord);
            }
            processSingleIterationResult(documentsImported, importedCount, hasNextDocument, session, importResult);
        } catch (Exception e) {
            processSingleIterationResult(documentsImported, importedCount, false, session, importResult);
            if (e instanceof ImportException) {
                importResult.setMessage(e.getLocalizedMessage());
            }
            if (importResult.getMessage() == null) {
                importResult.setMessage("Внутренняя ошибка импорта");
            }
            return importResult;
        } finally {
            // Runs on both the normal and the failure path, and appends the session-end records to
            // this batch's result.
            if (session.isDone()) {
            	ImportResult sessionResult = docImporter.importSessionEnd();
            	if (sessionResult != null) {
            		for (ImportResult record : sessionResult.getRecords()) {
            			importResult.addRecord(record);					
					}
            	}
            }
        }
        return importResult;
    }
    
    /**
     * Example: a resumed batch with no type at the offset falls back to the session's type and
     * fails if the session has none. A type that is found must pass checkDocTypes and is then
     * stored in the session.
     */
    private String resolveContentType(ImportSession session, ImportFileItem importFileItem) {
        String docType = ImportUtils.getContentTypeFromBnfFile(importFileItem.getImportFile(), session.getOffset());
        if (ImportUtils.isEmpty(docType)) {
            if (session.getDocType() == null) {
                throw new ImportException("Неверный формат файла импорта");
            }
            docType = session.getDocType();
        } else if (!checkDocTypes(session.getClientDocType(), docType)) {
            throw new ImportException("Неверный тип контента импортируемого документа");
        } else {
            session.setDocType(docType);
        }
        return docType;
    }
    
    /**
     * TOTAL_DOCUMENTS adds up every document processed, errors included, while DOCUMENTS_IMPORTED
     * counts only successes. The attachment set is cumulative across batches and is given to the
     * result. Example on completion: 7 of 10 gives PARTIALLY_IMPORTED, 0 of 10 gives ERROR, and 10
     * of 10 keeps the current state.
     */
    private void processSingleIterationResult(int documentsImported, int docsImportedOnCurrentIteration, boolean hasNextDocument,
                                              ImportSession session, ImportResult importResult) {
        Integer totalDocuments = (Integer) session.getAttribute("TOTAL_DOCUMENTS");
        if (totalDocuments == null) {
            totalDocuments = 0;
        }
        totalDocuments += docsImportedOnCurrentIteration;
        Set importedAttachments = (Set) session.getAttribute("ATTACHMENTS_IMPORTED");
        if (importedAttachments == null) {
            importedAttachments = new HashSet<Object>();
        }
        for (ImportResult record : importResult.getRecords()) {
            if (record.hasAttachments()) {
                importedAttachments.addAll(record.getAttachments());
            }
        }
        importResult.setAttachments(importedAttachments);
        session.addAttribute("TOTAL_DOCUMENTS", totalDocuments);
        session.addAttribute("DOCUMENTS_IMPORTED", documentsImported);
        session.addAttribute("ATTACHMENTS_IMPORTED", importedAttachments);
        long fileLength = session.getImportFileItem().getImportFile().length();
        // The session is done when the offset reaches the file length or the reader reported no
        // further document of this type.
        session.setDone(session.getOffset() == fileLength || !hasNextDocument);
        if (session.isDone()) {
            if (documentsImported < totalDocuments) {
                if (documentsImported == 0) {
                    importResult.setState(ImportResultState.ERROR);
                } else {
                    importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
                }
            } else if (documentsImported == 0) {
                importResult.setState(ImportResultState.ERROR);
            }
        }
    }
    
    /**
     * With no converter, the session's item is returned unchanged and its file is kept. Otherwise
     * output goes to a new temp file; the source file is deleted in finally whether conversion
     * succeeds or not, and the temp file is deleted on failure.
     */
    private ImportFileItem convert(ImportFormat format, ImportSession session) {
        IConverter converter = getConverterFactory().createConverter(format, session);
        if (converter == null) {
            return session.getImportFileItem();
        }
        File tmpFile;
        try {
            tmpFile = ImportUtils.createTempImportFile();
        } catch (IOException e) {
            throw new ImportCoreException("Невозможно создать временный файл для конвертации", e);
        }
        ImportFileItem importFileItem =  session.getImportFileItem();
        ConverterContext context = new ConverterContext(session.getDocType(), 
                importFileItem.getImportFile(), tmpFile, getPrepareHelper(session));
        File importFile = importFileItem.getImportFile();
        try {
            converter.convert(context, session);
            return new ImportFileItem(importFileItem.getOriginalFileName(), tmpFile);
        } catch (Exception e) {
            tmpFile.delete();
            if (e instanceof ImportException) {
                throw (ImportException)e;
            } else {
                throw new ImportCoreException("Ошибка конвертации файла импорта", e);
            }
        } finally {
            importFile.delete();
        }
    }
    
    /**
     * Scans the whole file from its start. Each document's type must be supported, must be
     * compatible with the client type, and must equal the previous type except for two allowed
     * switches. Example: payment, payment, budget_expense_list passes, but budget_expense_list
     * followed by payment fails. A file with no documents is rejected.
     */
    private void validateFile(String clientDocType, File importFile, AbstractPrepareHelper prepareHelper) {
    	int docCount = 0;
    	String prevDocType = null;
    	IBankDocumentReader ibDocReader;
    	// Opening is kept separate so that a failure while opening is reported as a read error of
    	// this file.
    	try {
    		ibDocReader = new IBankDocumentReader(importFile);
    	} catch (Exception e) {
    		throw new ImportCoreException("Ошибка при чтении файла '" + importFile + "'", e);
    	}
        try (IBankDocumentReader ibankDocReader = ibDocReader) {
            while (ibankDocReader.hasDocument()) {
                ImportDocument doc = ibankDocReader.nextDocument();
                String docType = doc.getDocType();
                if (!isContentTypeSupported(docType, prepareHelper)) {
                    throw new ImportException("Неизвестный тип контента '" + docType + "' импортируемого документа");
                }
                // A budget expense list may only follow a transaction or a payment of another type
                if (prevDocType != null && !prevDocType.equals(docType)
                        && !("doc/transactions_create".equals(prevDocType) && "doc/budget_expense_list".equals(docType))
                        && !("doc/payment".equals(prevDocType) && "doc/budget_expense_list".equals(docType))) {
                    throw new ImportException("В файле импорта указано более 1 типа контента");
                }
                if (!checkDocTypes(clientDocType, docType)) {
                    throw new ImportException("Неверный тип контента '" + docType + "' импортируемого документа");
                }
                prevDocType = docType;
                docCount++;
            }
        } catch (IOException e) {
            throw new ImportCoreException("Ошибка при чтении файла '" + importFile + "'", e);
        }
        if (docCount == 0) {
            throw new ImportException("Некорректный формат файла импорта");
        }
    }
    
    /**
     * Deletes only when the session allows it and the file exists; a session with no file item is
     * tolerated.
     */
    private void deleteImportFile(ImportSession session) {
        if (isDeleteFileAfterImport(session)) {
            File importFile =  session.getImportFileItem() != null ? session.getImportFileItem().getImportFile() : null;
            if (importFile != null && importFile.exists()) {
                importFile.delete();
            }
        }
    }

    private boolean isDeleteFileAfterImport(ImportSession session) {
        return session.isDeleteFileAfterImport();
    }

    /**
     * The file type is accepted when it equals the client type or matches one of three relations;
     * clientDocType must not be null because equals is called on it.
     */
    private boolean checkDocTypes(String clientDocType, String currentFileDocType) {
        return clientDocType.equals(currentFileDocType)
                || isTransactionImport(clientDocType, currentFileDocType)
                || isLinkedWithPayment(clientDocType, currentFileDocType)
                || isAnalogReference(clientDocType, currentFileDocType);
    }
    
    /**
     * Example: client doc/budget_transactions with a file of doc/transactions_delete returns true.
     */
    private static boolean isTransactionImport(String clientDocType, String currentFileDocType) {
        if (BUDGET_IMPORT_TYPES.contains(clientDocType) && BUDGET_DOCUMENTS.contains(currentFileDocType)) {
            return true;
        }
        return false;
    }

    private static boolean isLinkedWithPayment(String clientDocType, String currentFileDocType) {
        if ("doc/payment".equals(clientDocType) && PAYMENT_DEP_DOCUMENTS.contains(currentFileDocType)) {
            return true;
        }
        return false;
    }

    /**
     * Example: client ref/recipient with a file of ref/mrecipient returns true; a client type with
     * no analog gives null, so the result is false.
     */
    private boolean isAnalogReference(String clientRefType, String currentRefType) {
        return currentRefType.equals(ANALOG_REFERENCE.get(clientRefType));
    }
    
    /**
     * A FREE request needs a non-empty free-format name property and an allowed client type. If an
     * extension list is configured, the text after the last dot of the original name must also
     * appear in that comma-separated list, compared in lowercase. Example: with the list
     * "csv,txt", the name "Reg.TXT" gives "txt", which matches. Any other request is detected from
     * the file's content and name.
     */
    private ImportFormat defineImportFormat(ImportSession session,IClientSource clientSource) {
    	ImportFormat importFormat;
    	if (session.getImportFormat() == ImportFormat.FREE) {
            if (ImportUtils.isEmpty(clientSource.getClientProperty(
                    "documents.salary_registry.import.free_format.name"))) {
                importFormat = ImportFormat.UNKNOWN;
            } else if (!ALLOWED_FREE_IMPORT_DOC_TYPES.contains(session.getClientDocType())) {
                importFormat = ImportFormat.UNKNOWN;
            } else {
                String allowedExtensions = clientSource.getClientProperty(
                        "documents.salary_registry.import.free_format.file_extensions");
                if (ImportUtils.isEmpty(allowedExtensions)) {
                    importFormat = ImportFormat.FREE;
                } else {
                    String fileExtension = session.getImportFileItem().getOriginalFileName();
                    // If the name has no dot, lastIndexOf returns -1, so the whole name is
                    // compared as the extension.
                    fileExtension = fileExtension.substring(fileExtension.lastIndexOf(".") + 1).toLowerCase();
                    List<String> lst = Arrays.asList(allowedExtensions.toLowerCase().split(","));
                    if (lst.contains(fileExtension)) {
                        importFormat = ImportFormat.FREE;
                    } else {
                        importFormat = ImportFormat.UNKNOWN;
                    }
                }
            }
        } else {
            ImportFileItem importFileItem = session.getImportFileItem();
            importFormat = ImportUtils.defineImportFormat(importFileItem.getImportFile(), importFileItem.getOriginalFileName());
        }
    	return importFormat;
    }
    
    /**
     * Only doc/salary_registry in a non-FREE format is restricted. Its format must appear in the
     * comma-separated client property, where each entry is trimmed and mapped with
     * ImportFormat.getByString before the comparison.
     */
    private boolean isDocumentImportEnable(String clientDocType, ImportFormat importFormat, IClientSource clientSource) {
        if ("doc/salary_registry".equals(clientDocType) && importFormat != ImportFormat.FREE) {
            String strFormat = clientSource.getClientProperty("documents.salary_registry.import.format", "");
            String [] formatsArray = strFormat.split(",");
            for (String strCurFormat : formatsArray) {
                if (ImportFormat.getByString(strCurFormat.trim()) == importFormat) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
