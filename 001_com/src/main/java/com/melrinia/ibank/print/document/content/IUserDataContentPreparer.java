/*
 * Contract for user-data preparers that add print parameters. Recall printing is optional and its
 * default does nothing, so implementations override it only when needed.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public interface IUserDataContentPreparer {

    void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters);

    default void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {

    }
}
