/*
 * Picks the statement template for a list of operations from the requested format and the currency
 * in the response header. The module name is always "vip".
 */
package com.melrinia.sinker.print.operation;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.OfflinePrintFormLoader;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

/**
 * Загрузчик форм для печати выписок
 */
public class OperationPrintFormLoader extends OfflinePrintFormLoader<ListResponse<Content>> {

    private final String format;

    OperationPrintFormLoader(IJeevesDao dao, String format, ExporterType type) throws SinkerException {
        super(dao, type);
        this.format = format;
        // Set after super, which has left moduleName null.
        moduleName = "vip";
    }


    @Override
    public void setLoadParameters(ListResponse<Content> vo) {
        String currencyJrSuffix;

        // Any currency other than exactly "RUB", including a missing header value, gives "_cur".
        // For example, format "x" with RUB gives "jr_opers_x_rur".
        if("RUB".equals(vo.getHeader().get("CURRENCY"))) {
            currencyJrSuffix = "_rur";
        } else {
            currencyJrSuffix = "_cur";
        }

        formName = "jr_opers_" + format + currencyJrSuffix;
    }
}
