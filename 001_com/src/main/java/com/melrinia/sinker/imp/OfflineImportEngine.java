/*
 * Supplies the import core with the factories it asks for during a session: a plain converter
 * factory, and a document importer factory built around a new DocumentContentPrepareHelper. The
 * two DAO connections given to the constructor are handed unchanged to each helper it creates.
 */
package com.melrinia.sinker.imp;

import com.melrinia.imp.core.ImportEngine;
import com.melrinia.imp.core.content.PrepareHandlersFactory;
import com.melrinia.imp.core.converter.ConverterFactory;
import com.melrinia.imp.core.converter.IConverterFactory;
import com.melrinia.imp.core.document.IDocumentImporterFactory;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.document.DocumentImporterFactory;
import com.melrinia.sinker.imp.source.FieldMetaSource;

public class OfflineImportEngine extends ImportEngine {
    public static final PrepareHandlersFactory PREPARE_HANDLERS_FACTORY = ImportUtils.getPrepareHandlersFactory(
            OfflineImportEngine.class);
    private IJeevesDao ibankDao;
    private IJeevesDao clientDao;

    public OfflineImportEngine(IJeevesDao ibankDao, IJeevesDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    @Override
    protected IConverterFactory getConverterFactory() {
        return new ConverterFactory();
    }

    @Override
    protected IDocumentImporterFactory getDocumentImporterFactory(ImportSession session) {
        // Each call builds a new prepare helper, so the sources the helper caches lazily are not
        // shared between factories.
        return new DocumentImporterFactory(getPrepareHelper(session));
    }

    /**
     * <p>
     * Создание помощника подготовки данных для типа документа из сессии импорта.
     * </p>
     *
     * @param session сессия импорта
     *
     * @return помощник подготовки данных
     */
    @Override
    protected DocumentContentPrepareHelper getPrepareHelper(ImportSession session) {
        // Если для типа документа нет корректных настроек, тип не передается.
        String docType = session.getDocType();
        // The FieldMetaSource built here is used only to test validity; if the session's type
        // fails that test, null is passed in its place.
        if (!new FieldMetaSource(docType).isValid()) {
            docType = null;
        }

        return new DocumentContentPrepareHelper(docType, ibankDao, clientDao);
    }
}
