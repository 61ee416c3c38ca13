/*
 * Chooses the Jasper form for a persistent document from its type, using the form info container.
 * For recall documents it switches to the form related to the recalled document's type.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.util.JasperFormInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.OfflineJasperFormContainer;
import com.melrinia.sinker.print.OfflinePrintFormLoader;

/**
 * Загрузчик форм для печати документа 
 */
public class DocumentPrintFormLoader extends OfflinePrintFormLoader<PersistentDocument> {

	DocumentPrintFormLoader(IJeevesDao dao, ExporterType type) throws SinkerException {
		super(dao, type);
	}
	
	@Override
	public void setLoadParameters(PersistentDocument document) {
        // For a recall, the base info for "doc/recall" is replaced by its related form for the
        // RECALL_DOC_TYPE value, before the names are copied.
        String type = document.getType();

        JasperFormInfo inf = new OfflineJasperFormContainer().getJasperFormInfo(type);

        if ("doc/recall".equalsIgnoreCase(type)) {
            //Если получен отзыв, то грузим шаблон в зависимости от отзываемого документа
            inf = inf.getRelatedForm(document.getStringValue("RECALL_DOC_TYPE"));
        }

        // These fields, not the constructor's nulls, are the names used to load the report for
        // this document.
        formName = inf.getFormName();
        moduleName = inf.getEntityName();
	}
	
}
