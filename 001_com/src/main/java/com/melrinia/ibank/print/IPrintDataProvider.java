/*
 * Iterates over input objects and turns each into a JasperReports data source. Callers close it
 * after use; implementations may add report parameters and report an index, which defaults to 0.
 */
package com.melrinia.ibank.print;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface IPrintDataProvider<InputType> extends AutoCloseable, Iterator<InputType> {

    default int getCurrentIndex() {
        return 0;
    }
    
    JRDataSource createJasperDataSource(InputType dataObject) throws Exception;

    /**
     * Параметры, с которыми нужно создавать отчет
     *
     * @param reportParams - параметры отчета
     */
    default void putAdditionalParams(Map<String, Object> reportParams) {
    }

}
