package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public interface IBankDataContentPreparer {

    /**
     * Флаг необходимости выполнения {@link #prepareContent(IExportService, InfExportDocument, Map)}
     * @param service Сервис печати
     * @param document Загруженные данные документа
     * @return `true`, если нужно подготовить данные, `false` - если нет
     */
    boolean isNeededToPrepare(IExportService service, InfExportDocument document);

    /**
     * Runs only when isNeededToPrepare returned true, and may throw checked exceptions, unlike the
     * user-data preparers.
     */
    void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) throws Exception;
}
