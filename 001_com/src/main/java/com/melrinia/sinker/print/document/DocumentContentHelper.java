/*
 * Prepares a persistent document's content for printing. A single PreparerEngines instance is
 * built once, when the class is initialized, from the "ref/jasper_preparers" printer resource.
 * prepareContent then uses it for every document: it looks up the content definition for the
 * document's type, wraps the document, and fills it through the export service.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.document.PreparerEngines;
import com.melrinia.ibank.print.document.PreparerEnginesBuilder;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.LogService;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;

import java.util.Map;

public class DocumentContentHelper {

    /**
     * Shared by all callers and never rebuilt. Any change to the resource is only picked up after
     * the class is loaded again.
     */
    private static final PreparerEngines ENGINES = init();

    private DocumentContentHelper() {
        // Скрытый конструктор
    }

    private static PreparerEngines init() {
        LogService logService = new LogService();
        PreparerEnginesBuilder engineBuilder = new PreparerEnginesBuilder(logService);
        try {
            // Each value in the nested "jasper_preparers" map supplies the ID, USER-PREPARERS and
            // BANK-PREPARERS strings that are appended to the builder.
            Map<String, Object> jasperFormsMap = Handler.getResource("printer", "ref/jasper_preparers");

            if (jasperFormsMap != null) {
                Map<String, Map<String, Object>> jasperPreparersMap =
                        (Map<String, Map<String, Object>>) jasperFormsMap.get("jasper_preparers");

                for (Map<String, Object> preparer : jasperPreparersMap.values()) {
                    engineBuilder.append((String) preparer.get("ID"),
                            (String) preparer.get("USER-PREPARERS"),
                            (String) preparer.get("BANK-PREPARERS"));
                }
            }
        } catch (Exception e) {
            Handler.writeLog("Ошибка при инициализации списка классов для подготовки документа к печати", e);
        }
        return engineBuilder.build();
    }

    /**
     * The document's type selects the ContentMeta. The returned PreparerData holds the map that
     * the data provider turns into a Jasper data source.
     */
    static PreparerData prepareContent(IExportService exportService, PersistentDocument pd) throws Exception {
        String docType = pd.getType();
        ContentMeta contentMeta = ContentConverter.getDocDef(docType);
        InfExportDocumentImpl infDoc = new InfExportDocumentImpl(contentMeta, pd);
        return ENGINES.fillDocument(exportService, infDoc);
    }
}
