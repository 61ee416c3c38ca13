/*
 * Picks the Jasper form for one operation before it is printed. setLoadParameters derives a
 * "doc/..." type from the operation and stores the matching module and form names in fields
 * inherited from OfflinePrintFormLoader. The choice follows the same rule as the data provider: a
 * non-empty "ADI" on a non-external export selects the enclosure form, and otherwise the type
 * comes from the operation's "OC" code and "CUR" currency.
 */
package com.melrinia.sinker.print.operation_document;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.util.JasperFormInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.OfflineJasperFormContainer;
import com.melrinia.sinker.print.OfflinePrintFormLoader;
import org.apache.commons.lang.StringUtils;

import java.util.Map;

public class OperationDocumentOfflinePrintFormLoader extends OfflinePrintFormLoader<Map<String, String>> {

    private final boolean isExternal;

    OperationDocumentOfflinePrintFormLoader(IJeevesDao clientDao, boolean isExternal, ExporterType exporterType) throws SinkerException {
        super(clientDao, exporterType);
        this.isExternal = isExternal;
    }

    @Override
    public void setLoadParameters(Map<String, String> currentOperation) {
        // A fresh container is built on every call, and the resulting names overwrite the ones
        // left by the previous operation.
        OfflineJasperFormContainer container = new OfflineJasperFormContainer();
        JasperFormInfo jasperFormInfo = container.getJasperFormInfo(getDocType(currentOperation));
        moduleName = jasperFormInfo.getEntityName();
        formName = jasperFormInfo.getFormName();
    }

    private String getDocType(Map<String, String> currentOperation) {
        final String prefix = "doc/";
        String docType;
        if (StringUtils.isNotEmpty(currentOperation.get("ADI")) && !isExternal) {
            docType = prefix + "enclosure";
        } else {
            // The doc type that ExtractOperationCode returns for the "OC"/"CUR" pair gets the same
            // "doc/" prefix, so a type T becomes "doc/T".
            docType = prefix + ExtractOperationCode
                    .getOperationCode(currentOperation.get("OC"), currentOperation.get("CUR"))
                    .getDocType();
        }
        return docType;
    }
}
