/*
 * Picks a preparer engine by document type and fills a fresh PreparerData with it. Types starting
 * with doc/constr_ use the constructor engine. Other types use the engine registered for that
 * exact type, or the default engine. For doc/recall a second pass uses the engine of the recalled
 * document's type to add recall data to the same PreparerData.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Collections;
import java.util.Map;

public class PreparerEngines {
    private static final String RECALL_DOC_TYPE = "doc/recall";

    private static final String CONSTR_DOC = "doc/constr_";

    private final PreparerEngine defaultEngine;
    private final PreparerEngine constructorEngine;
    private final Map<String, PreparerEngine> engines;

    PreparerEngines(PreparerEngine defaultEngine,
                    PreparerEngine constructorEngine,
                    Map<String, PreparerEngine> engines) {
        this.defaultEngine = defaultEngine;
        this.constructorEngine = constructorEngine;
        // This is an unmodifiable view over the builder's map, not a copy, so later appends on the
        // builder still show through.
        this.engines = Collections.unmodifiableMap(engines);
    }

    public PreparerData fillDocument(IExportService service, InfExportDocument document)
        throws Exception {
        String docType = document.getType();
        PreparerData data = new PreparerData();
        getEngine(docType).prepareDocument(service, document, data);
        if (RECALL_DOC_TYPE.equals(docType)) {
            // If this field is absent, getEngine calls startsWith on null and throws
            // NullPointerException.
            String originalDocType = (String) document.get("RECALL_DOC_TYPE");
            getEngine(originalDocType).prepareRecall(service, document, data);
        }

        return data;
    }

    private PreparerEngine getEngine(String docType) {
        if (docType.startsWith(CONSTR_DOC)) {
            return constructorEngine;
        }

        PreparerEngine engine;
        if ((engine = engines.get(docType)) != null) {
            return engine;
        }

        return defaultEngine;
    }

}
