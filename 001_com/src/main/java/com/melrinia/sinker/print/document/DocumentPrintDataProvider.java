/*
 * Supplies persistent documents to the print pipeline, one for each export request. It walks the
 * request list with an iterator and loads each document by its id through the client DAO. Each
 * document becomes a single-row Jasper data source from the map that DocumentContentHelper
 * prepares.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Загрузчик данных для печати документа 
 */
public class DocumentPrintDataProvider implements IPrintDataProvider<PersistentDocument> {

    /**
     * Starts at 0 and is advanced only by getCurrentIndex.
     */
    private int currentIndex;
    private final Iterator<ExportRequest> exportRequests;
    private final IExportService exportService;
    private final IJeevesDao clientDao;

    /**
     * Only the list's iterator is kept, so the provider makes a single pass and cannot be rewound.
     */
    DocumentPrintDataProvider(IJeevesDao clientDao, List<ExportRequest> exportRequests, IExportService exportService) {
        this.clientDao = clientDao;
        this.exportRequests = exportRequests.iterator();
        this.exportService = exportService;
    }

    @Override
    public boolean hasNext() {
        return exportRequests.hasNext();
    }

    @Override
    public PersistentDocument next() {
        // Calling this past the end throws the iterator's NoSuchElementException. The numeric id
        // is turned into a string for the lookup, and a lookup failure is rethrown unchecked with
        // the id in the message.
        ExportRequest request = exportRequests.next();
        try {
            return clientDao.findDocument(String.valueOf(request.getId()));
        } catch (SinkerException e) {
            throw new RuntimeException("Ошибка при получении документа с идентификатором: " + request.getId(), e);
        }
    }

    @Override
    public void close() throws Exception {
        // Не требуется
    }

    @Override
    public int getCurrentIndex() {
        // Post-increment: the first call returns 0 and the next returns 1, so each call both reads
        // and advances the index.
        return currentIndex++;
    }

    @Override
    public JRDataSource createJasperDataSource(PersistentDocument pd) throws Exception {
        PreparerData data = DocumentContentHelper.prepareContent(exportService, pd);
        Map<String,Object> printContent = data.getPreparedMap();
        // Exactly one row: all prepared values for the document are exposed as the fields of a
        // single record.
        List<Map<String, ?>> subList = Collections.singletonList(printContent);
        return new JRMapCollectionDataSource(subList);
    }

}
